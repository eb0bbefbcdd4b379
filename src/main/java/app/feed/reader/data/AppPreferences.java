/*
 * Wraps the default SharedPreferences in typed getters and setters with one key per setting, so
 * every screen uses the same keys and defaults. Setters use apply(), so the in-memory value
 * changes at once and the disk write happens in the background. Several keys end with a source or
 * type id, which gives each list or video type its own position, refresh flag and page token.
 * Listeners registered here hear changes to any key in the file.
 */
package app.feed.reader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings and state, in the default SharedPreferences.
 */
public final class AppPreferences {

    /**
     * Stored as a type's page token once its last page of videos is stored.
     */
    public static final String LAST_PAGE = "last_page";

    /**
     * Every accessor goes through here, so all keys live in the package's single default
     * preferences file.
     */
    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // A null context is skipped rather than dereferenced, so the call then does nothing.
        if (context != null) {
            prefs(context).unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * "all_entries", or "unread_entries" for unread and recently read entries only.
     */
    public static String getEntriesListMode(Context context) {
        return prefs(context).getString("entries_list_mode", "all_entries");
    }

    public static boolean isOldestFirst(Context context) {
        return prefs(context).getBoolean("oldest_first", false);
    }

    /**
     * "layout_type_list", "layout_type_double" or "layout_type_large".
     */
    public static String getLayoutType(Context context) {
        return prefs(context).getString("layout_type", "layout_type_list");
    }

    public static void setIsSearch(Context context, boolean isSearch) {
        prefs(context).edit().putBoolean("is_search", isSearch).apply();
    }

    public static void setSearchQuery(Context context, String query) {
        prefs(context).edit().putString("search_query", query).apply();
    }

    public static int getEntryPosition(Context context, int sourceId) {
        // The id is appended with no separator: source 3 reads entry_position3, and a source never
        // stored reads 0.
        return prefs(context).getInt("entry_position" + sourceId, 0);
    }

    public static void setEntryPosition(Context context, int sourceId, int position) {
        prefs(context).edit().putInt("entry_position" + sourceId, position).apply();
    }

    public static void setCategoryRefreshed(Context context, int sourceId, boolean refreshed) {
        // Unlike the position key, this key puts an underscore before the id, e.g.
        // is_category_refreshed_3.
        prefs(context).edit().putBoolean("is_category_refreshed_" + sourceId, refreshed).apply();
    }

    public static String getAppTheme(Context context) {
        return prefs(context).getString("theme_app", "BLUE");
    }

    public static int getEntryDetailFontSize(Context context) {
        // Defaults to 16; EntryDetailFragment passes it to setTextSize, which reads it as scaled
        // pixels.
        return prefs(context).getInt("entry_detail_font_size", 16);
    }

    /**
     * Changes the value on every call, so that the listeners of "toolbar_clicked" hear each click.
     */
    public static void setToolbarClicked(Context context) {
        prefs(context).edit().putBoolean("toolbar_clicked", !prefs(context).getBoolean("toolbar_clicked", false)).apply();
    }

    public static boolean isYoutubeTermsAccepted(Context context) {
        return prefs(context).getBoolean("youtube_terms_and_privacy", false);
    }

    public static void setYoutubeTermsAccepted(Context context, boolean accepted) {
        prefs(context).edit().putBoolean("youtube_terms_and_privacy", accepted).apply();
    }

    public static void setYoutubeTypesUpdated(Context context, boolean updated) {
        prefs(context).edit().putBoolean("is_youtube_types_updated", updated).apply();
    }

    /**
     * The index in pref_youtube_player_modes_entries, as text.
     */
    public static String getYoutubePlayerMode(Context context) {
        return prefs(context).getString("youtube_player_mode", "0");
    }

    public static void setYoutubePlayerMode(Context context, String mode) {
        prefs(context).edit().putString("youtube_player_mode", mode).apply();
    }

    /**
     * "" asks for the first page.
     */
    public static String getPageToken(Context context, int typeId) {
        // Keyed per type, so type 5 uses page_token5. It holds a page token, LAST_PAGE once every
        // page is stored, or the empty default.
        return prefs(context).getString("page_token" + typeId, "");
    }

    public static void setPageToken(Context context, int typeId, String token) {
        prefs(context).edit().putString("page_token" + typeId, token).apply();
    }

    public static void setScrolledPosition(Context context, int typeId, int position) {
        // Keyed like the page token, so type 5's position is stored under scrolled_position5.
        prefs(context).edit().putInt("scrolled_position" + typeId, position).apply();
    }
}
