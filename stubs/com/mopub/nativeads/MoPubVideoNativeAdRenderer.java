/*
 * Stand-in for the MoPub native ads SDK (not rebuilt here): it places no ad.
 */
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {

    /**
     * The binder is ignored; MoPub's renderer uses its ids for video ads.
     */
    public MoPubVideoNativeAdRenderer(MediaViewBinder binder) {
    }
}
