/*
 * Stand-in for Firebase Dynamic Links' result (see FirebaseDynamicLinks).
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Lacks getWarnings, which Firebase's interface also declares.
 */
public interface ShortDynamicLink {

    Uri getShortLink();

    Uri getPreviewLink();
}
