/*
 * Stand-in for the MoPub native ads SDK (not rebuilt here): it places no ad.
 */
package com.mopub.nativeads;

/**
 * The ids of a media ad's views; nothing is bound, as no ad is placed.
 */
public class MediaViewBinder {

    /**
     * Each id is dropped and build gives an empty binder; MoPub's keeps the ids.
     */
    public static class Builder {
        public Builder(int layoutId) {
        }

        public Builder mediaLayoutId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public MediaViewBinder build() {
            return new MediaViewBinder();
        }
    }
}
