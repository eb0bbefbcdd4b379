/*
 * Maps the entries table for Room, and fills Entry objects, or subclasses such as EntryRecord,
 * from any cursor whose column names match. fromCursor lets hand-written paging read queries that
 * select only some columns. equals and hashCode serve list diffing by comparing id, the read flags
 * and title.
 */
package app.feed.core.data.model;

import android.database.Cursor;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A row of the entries table. The paged lists select only some columns: the others stay null.
 */
@Entity(tableName = "entries", indices = {@Index("url"), @Index("feed_id")})
public class Entry {

    // When it is left at 0 on insert, SQLite assigns the id.
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "feed_id")
    public int feedId;
    public String title;
    public String date;
    @ColumnInfo(name = "date_millis")
    public long dateMillis;
    public String author;
    public String url;
    @ColumnInfo(name = "thumb_url")
    public String imageUrl;
    public String content;
    public String excerpt;
    @ColumnInfo(name = "is_unread")
    public int isUnread;
    @ColumnInfo(name = "is_recent_read")
    public int isRecentRead;
    @ColumnInfo(name = "is_bookmarked")
    public int isBookmarked;

    // Room builds rows with this constructor because the full one is @Ignore'd. Both leave id at
    // 0, so an insert assigns it.
    public Entry() {
    }

    @Ignore
    public Entry(int feedId, String title, String date, long dateMillis, String author, String url,
                 String imageUrl, String content, String excerpt, int isUnread, int isRecentRead,
                 int isBookmarked) {
        this.feedId = feedId;
        this.title = title;
        this.date = date;
        this.dateMillis = dateMillis;
        this.author = author;
        this.url = url;
        this.imageUrl = imageUrl;
        this.content = content;
        this.excerpt = excerpt;
        this.isUnread = isUnread;
        this.isRecentRead = isRecentRead;
        this.isBookmarked = isBookmarked;
    }

    /**
     * Fills the given row from the cursor's columns that it holds.
     */
    public static <T extends Entry> T fromCursor(Cursor cursor, T entry) {
        // Walks the cursor's own columns, so unknown columns are skipped and fields with no column
        // keep what the passed row held. For example, SELECT id, title on a fresh row leaves url
        // null and dateMillis 0. A name repeated in the select sets its field twice, and the last
        // column wins.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getColumnName(i)) {
                case "id": entry.id = cursor.getInt(i); break;
                case "feed_id": entry.feedId = cursor.getInt(i); break;
                case "title": entry.title = cursor.getString(i); break;
                case "date": entry.date = cursor.getString(i); break;
                case "date_millis": entry.dateMillis = cursor.getLong(i); break;
                case "author": entry.author = cursor.getString(i); break;
                case "url": entry.url = cursor.getString(i); break;
                case "thumb_url": entry.imageUrl = cursor.getString(i); break;
                case "content": entry.content = cursor.getString(i); break;
                case "excerpt": entry.excerpt = cursor.getString(i); break;
                case "is_unread": entry.isUnread = cursor.getInt(i); break;
                case "is_recent_read": entry.isRecentRead = cursor.getInt(i); break;
                case "is_bookmarked": entry.isBookmarked = cursor.getInt(i); break;
            }
        }
        // Returns the row that was passed in, filled in place, so callers can pass row.get()
        // inline.
        return entry;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Entry)) {
            return false;
        }
        Entry other = (Entry) o;
        // Content, dates and url are not compared, so a change to them alone does not count as a
        // different row.
        return id == other.id && isUnread == other.isUnread && isRecentRead == other.isRecentRead
                && isBookmarked == other.isBookmarked && java.util.Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // Uses only id, which equal rows always share, so the hash stays consistent with equals.
        return id;
    }
}
