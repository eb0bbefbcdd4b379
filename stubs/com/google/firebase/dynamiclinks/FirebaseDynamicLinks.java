/*
 * Stand-in for Firebase Dynamic Links (a Google service, not to be had here). It makes the short
 * link itself: the long link's host followed by a hash of the whole link; a long link without
 * scheme or host fails, as the service refuses it.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    public static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Builder createDynamicLink() {
        return new Builder();
    }

    public static class Builder {

        public Uri longLink;

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /**
         * The task returned is already complete, whereas Firebase's completes only when the
         * service answers.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (longLink == null || longLink.getScheme() == null || longLink.getHost() == null) {
                return Tasks.forException(new IllegalArgumentException("invalid long link: " + longLink));
            }
            String hash = Integer.toString(longLink.toString().hashCode() & 0x7fffffff, 36);
            Uri shortLink = new Uri.Builder().scheme("https").authority(longLink.getHost()).appendPath(hash).build();
            Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return previewLink;
                }
            });
        }
    }
}
