/*
 * Stand-in for the MoPub native ads SDK (not rebuilt here): it places no ad.
 */
package com.mopub.nativeads;

/**
 * What MoPubRecyclerAdapter.registerAdRenderer takes.
 */
public interface MoPubAdRenderer {
}
