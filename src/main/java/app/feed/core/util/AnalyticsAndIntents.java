/*
 * Sends named events to Firebase Analytics through one helper that packs string parameters. It
 * also builds YouTube intents pinned to the YouTube app, with the calling package attached. The
 * intents are returned, not started, and starting one throws ActivityNotFoundException when that
 * app is missing.
 */
package app.feed.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics events, and the intents that open a channel or playlist in the YouTube app.
 */
public final class AnalyticsAndIntents {

    /**
     * A null context sends nothing.
     */
    public static void log(Context context, String event, String... params) {
        if (context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // params alternate name and value, so log(ctx, "search", "search_term", "cats") puts
        // search_term=cats.
        for (int i = 0; i < params.length; i += 2) {
            bundle.putString(params[i], params[i + 1]);
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    /**
     * A search.
     */
    public static void logSearch(Activity activity, String query) {
        log(activity, "search", "search_term", query);
    }

    /**
     * An opened entry.
     */
    public static void logSelectContent(Context context, String title, String url, String type) {
        log(context, "select_content", "item_name", title,
                "item_id", url, "content_type", type);
    }

    /**
     * A share.
     */
    public static void logShare(Activity activity, String subject, String body) {
        log(activity, "share", "item_name", subject,
                "content", body);
    }

    /**
     * Opens the channel in the YouTube app.
     */
    public static Intent createChannelIntent(Activity activity, String channelId) {
        // Uses the channel's web address, which the YouTube app handles when its package is
        // present.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getChannelUrl(channelId)))
                .setPackage(getYoutubePackageName(activity));
        return putCallingPackage(intent, activity);
    }

    /**
     * The YouTube app's package.
     */
    public static String getYoutubePackageName(Context context) {
        // The value is fixed, and the context is not read.
        return "com.google.android.youtube";
    }

    /**
     * Names the calling app in an intent for the YouTube app.
     */
    public static Intent putCallingPackage(Intent intent, Context context) {
        // Returns the same intent, so the call can be chained.
        return intent.putExtra("app_package", context.getPackageName());
    }
}
