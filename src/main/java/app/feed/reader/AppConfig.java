/*
 * Reads the app's configuration from resources, and lets stored preferences override the address
 * and key settings. Every getter goes through the static context, so init must run with the
 * application context before any of them.
 */
package app.feed.reader;

import android.content.Context;

import app.feed.reader.data.AppPreferences;
import udaku.special.app.R;

/**
 * The app's configuration. The addresses are settings: a preference named as the resource holding
 * the shipped default (e.g. "feeds_base_url") takes its place.
 */
public final class AppConfig {

    public static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static String setting(int resId) {
        // The key is the resource's entry name and the default is its value. For
        // R.string.feeds_base_url, the preference "feeds_base_url" wins when set; otherwise the
        // shipped string is used.
        return AppPreferences.prefs(context).getString(context.getResources().getResourceEntryName(resId),
                context.getString(resId));
    }

    public static String getAppTitle() {
        return context.getString(R.string.app_name);
    }

    public static boolean shouldRestorePosition() {
        // Fixed by resources; no preference overrides it.
        return context.getResources().getBoolean(R.bool.restore_position);
    }

    public static String getNativeAdUnitId() {
        return context.getString(R.string.native_ad_unit_id);
    }

    public static boolean isDynamicLinksEnabled() {
        // Unlike setting, this reads a boolean preference, with the resource as its default.
        return AppPreferences.prefs(context).getBoolean("dynamic_links_enabled",
                context.getResources().getBoolean(R.bool.dynamic_links_enabled));
    }

    /**
     * The feeds' paths in the shipped feeds data are relative to this address.
     */
    public static String getFeedsBaseUrl() {
        return setting(R.string.feeds_base_url);
    }

    /**
     * The search feed's address; the query is appended to it.
     */
    public static String getSearchFeedUrl() {
        return setting(R.string.search_feed_url);
    }

    public static String getYoutubeApiUrl() {
        return setting(R.string.youtube_api_url);
    }

    public static String getYoutubeApiKey() {
        // Read like the addresses, so a stored key overrides the shipped one.
        return setting(R.string.youtube_api_key);
    }

    public static String getYoutubeChannelId() {
        return setting(R.string.youtube_channel_id);
    }
}
