/*
 * Room DAO over the entry, category and feed tables. Its id-array queries give a pager the same
 * rows, in the same order, as the paged lists. It also holds read-state updates and counts,
 * single-entry lookups, an insert that skips known urls, and category and feed reads. Each id
 * query groups by url so that one url shows once, and sorts by date with id as a tie-breaker so
 * the order is stable. Room generates every abstract method; insertNew is the only one written by
 * hand.
 */
package app.feed.reader.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.Transaction;

import java.util.List;

import app.feed.core.data.entity.Category;
import app.feed.core.data.entity.Feed;
import app.feed.core.data.model.Entry;
import app.feed.core.data.model.EntryIdItem;

/**
 * The entries DAO. The id queries list the entries in the order of the list queries of
 * EntryListFragment, so the pager pages through what the list shows.
 */
@Dao
public abstract class EntryDatabase {

    /**
     * Public so that EntryQueryFactory can hand this DAO's database to the paging base class,
     * which keeps pages and id lists on one database.
     */
    public final RoomDatabase __db;

    public EntryDatabase(RoomDatabase db) {
        this.__db = db;
    }

    /**
     * Joins the full-text index to entries by docid. The query string goes to MATCH unchanged, so
     * any full-text syntax in it takes effect.
     */
    @Query("SELECT entries.id FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH :query GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id")
    public abstract int[] searchEntryIds(String query);

    @Query("SELECT entries.id FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH :query AND (entries.is_bookmarked = 1) GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id")
    public abstract int[] searchStarredEntryIds(String query);

    @Query("SELECT id FROM entries GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getAllEntryIds();

    /**
     * Oldest first flips both sort keys. For two entries with the same date and ids 4 and 7,
     * newest first lists 4 then 7, and this query lists 7 then 4.
     */
    @Query("SELECT id FROM entries GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getAllEntryIdsOldestFirst();

    @Query("SELECT id FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getStarredEntryIds();

    @Query("SELECT id FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getStarredEntryIdsOldestFirst();

    @Query("SELECT id FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getCategoryEntryIds(int categoryId);

    @Query("SELECT id FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getCategoryEntryIdsOldestFirst(int categoryId);

    /**
     * Rows that setRead marks as recently read pass this filter, so an entry just opened stays in
     * the unread list.
     */
    @Query("SELECT id FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getUnreadEntryIds();

    @Query("SELECT id FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getUnreadEntryIdsOldestFirst();

    @Query("SELECT id FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis DESC, id")
    public abstract int[] getUnreadCategoryEntryIds(int categoryId);

    @Query("SELECT id FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId) GROUP BY url ORDER BY date_millis, id DESC")
    public abstract int[] getUnreadCategoryEntryIdsOldestFirst(int categoryId);

    /**
     * A transaction: when it ends, Room reads its change log, so lists learn of an update run
     * around Room, as the mark-all-as-read query is.
     */
    @Transaction
    @Query("SELECT id FROM entries WHERE is_unread = 1 AND (:categoryId = 0 OR feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId))")
    public abstract List<Integer> getUnreadIdList(int categoryId);

    /**
     * Writes the given flag to each listed id: 1 is unread and 0 is read, as the other queries use
     * it. is_recent_read is left as it is.
     */
    @Query("UPDATE entries SET is_unread = :unread WHERE id IN (:ids)")
    public abstract void setUnread(int unread, List<String> ids);

    /**
     * Sets both flags in one statement, so the entry drops out of the unread counts but stays in
     * the unread id lists.
     */
    @Query("UPDATE entries SET is_unread = 0, is_recent_read = 1 WHERE id = :id")
    public abstract void setRead(int id);

    @Query("SELECT COUNT(*) FROM entries WHERE is_unread = 1")
    public abstract int getUnreadCount();

    @Query("SELECT COUNT(*) FROM entries WHERE is_unread = 1 AND feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId)")
    public abstract int getCategoryUnreadCount(int categoryId);

    /**
     * Observers get the row again each time Room sees the entries table change, and get null while
     * no row has the id.
     */
    @Query("SELECT * FROM entries WHERE id = :id")
    public abstract LiveData<Entry> loadEntry(int id);

    /**
     * LIMIT 1 gives a single row even when a url is stored more than once, and null when it is not
     * stored.
     */
    @Query("SELECT * FROM entries WHERE url = :url LIMIT 1")
    public abstract Entry getEntryByUrl(String url);

    @Query("SELECT id FROM entries ORDER BY id DESC")
    public abstract List<EntryIdItem> getEntryIds();

    @Query("DELETE FROM entries WHERE url = :url")
    public abstract void deleteByUrl(String url);

    @Insert
    public abstract long insert(Entry entry);

    /**
     * Stores the entries whose url is not stored yet.
     */
    @Transaction
    public void insertNew(List<Entry> entries) {
        // Each lookup runs in the same transaction as the earlier inserts, so a url that appears
        // twice in the list is stored only once.
        for (Entry entry : entries) {
            if (getEntryByUrl(entry.url) == null) {
                insert(entry);
            }
        }
    }

    @Query("SELECT * FROM category ORDER BY id")
    public abstract List<Category> getCategories();

    @Query("SELECT * FROM category WHERE id = :id")
    public abstract Category getCategory(int id);

    @Query("SELECT * FROM feed ORDER BY id")
    public abstract List<Feed> getFeeds();

    @Query("SELECT * FROM feed WHERE category_id = :categoryId ORDER BY id")
    public abstract List<Feed> getCategoryFeeds(int categoryId);
}
