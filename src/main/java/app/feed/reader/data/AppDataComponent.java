/*
 * Fronts AppDatabase's DAOs with pass-through calls for entries, categories, search results and
 * YouTube types. Only the unread ids are reshaped, from numbers to strings.
 */
package app.feed.reader.data;

import java.util.ArrayList;
import java.util.List;

import app.feed.core.data.entity.Category;
import app.feed.core.data.entity.YoutubeTypeItem;
import app.feed.core.data.model.Entry;
import app.feed.core.data.model.EntryIdItem;
import app.feed.core.data.model.EntryRecord;

/**
 * The app's data access; every call reads or writes the database, so none runs on the main thread.
 */
public class AppDataComponent {

    public final AppDatabase appDatabase;

    public AppDataComponent(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
    }

    /**
     * Of the category given, or of every category for 0.
     */
    public List<String> getUnreadEntryIds(int categoryId) {
        List<String> ids = new ArrayList<>();
        // Ids come back as numbers and are returned as strings, so [3, 12] becomes ["3", "12"]. No
        // unread entries give an empty list.
        for (Integer id : appDatabase.entryDatabase().getUnreadIdList(categoryId)) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    public void setUnread(int unread, List<String> entryIds) {
        // Takes ids as strings, the form getUnreadEntryIds returns.
        appDatabase.entryDatabase().setUnread(unread, entryIds);
    }

    public Category getCategory(int id) {
        return appDatabase.entryDatabase().getCategory(id);
    }

    public int getCategoryUnreadEntriesCount(int categoryId) {
        return appDatabase.entryDatabase().getCategoryUnreadCount(categoryId);
    }

    public int getUnreadEntriesCount() {
        return appDatabase.entryDatabase().getUnreadCount();
    }

    public EntryRecord findSearchEntryByUrl(String url) {
        // Reads entry_search, not entries, and returns null when no result has that url.
        return appDatabase.entrySearchDao().findByUrl(url);
    }

    public void deleteEntriesByUrl(String url) {
        appDatabase.entryDatabase().deleteByUrl(url);
    }

    public long insertEntry(Entry entry) {
        // Returns the new row id from the DAO.
        return appDatabase.entryDatabase().insert(entry);
    }

    public Entry getEntryByUrl(String url) {
        return appDatabase.entryDatabase().getEntryByUrl(url);
    }

    public List<EntryIdItem> getEntryIds() {
        return appDatabase.entryDatabase().getEntryIds();
    }

    public List<YoutubeTypeItem> getYoutubeTypes() {
        // Lists the channel first, then the playlists in insertion order.
        return appDatabase.youtubeDao().getTypes();
    }

    public YoutubeTypeItem getYoutubeType(String uniqueId) {
        // Returns null when no type has that unique_id.
        return appDatabase.youtubeDao().getType(uniqueId);
    }
}
