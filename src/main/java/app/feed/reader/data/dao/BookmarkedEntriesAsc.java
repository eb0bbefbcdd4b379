/*
 * Only a name for EntryQueryFactory; the caller's query supplies the rows, the filter and the
 * order.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class BookmarkedEntriesAsc extends EntryQueryFactory {
    public BookmarkedEntriesAsc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
