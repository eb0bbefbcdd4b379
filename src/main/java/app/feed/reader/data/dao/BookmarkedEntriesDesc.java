/*
 * Passes database and query straight to EntryQueryFactory; the query decides what gets paged here.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class BookmarkedEntriesDesc extends EntryQueryFactory {
    public BookmarkedEntriesDesc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
