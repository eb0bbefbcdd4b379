/*
 * Stand-in for the MoPub native ads SDK (not rebuilt here): it places no ad.
 */
package com.mopub.nativeads;

public class FacebookAdRenderer implements MoPubAdRenderer {

    public FacebookAdRenderer(FacebookViewBinder binder) {
    }

    public static class FacebookViewBinder {

        /**
         * The ids given here and the binder passed to the renderer are dropped; MoPub's keep them
         * to fill ad views.
         */
        public static class Builder {
            public Builder(int layoutId) {
            }

            public Builder textId(int id) {
                return this;
            }

            public Builder mediaViewId(int id) {
                return this;
            }

            public Builder adIconViewId(int id) {
                return this;
            }

            public Builder adChoicesRelativeLayoutId(int id) {
                return this;
            }

            public Builder advertiserNameId(int id) {
                return this;
            }

            public Builder callToActionId(int id) {
                return this;
            }

            public FacebookViewBinder build() {
                return new FacebookViewBinder();
            }
        }
    }
}
