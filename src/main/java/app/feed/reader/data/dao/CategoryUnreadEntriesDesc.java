/*
 * Same as EntryQueryFactory under another name; the supplied query alone sets the paged rows.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class CategoryUnreadEntriesDesc extends EntryQueryFactory {
    public CategoryUnreadEntriesDesc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
