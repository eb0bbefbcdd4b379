/*
 * Stand-in for the MoPub native ads SDK (not rebuilt here): it places no ad.
 */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

    /**
     * The binder is ignored; MoPub's renderer uses its ids for static ads.
     */
    public MoPubStaticNativeAdRenderer(ViewBinder binder) {
    }
}
