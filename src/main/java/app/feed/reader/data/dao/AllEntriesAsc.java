/*
 * Adds nothing to EntryQueryFactory; the query passed in alone decides which rows are paged.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class AllEntriesAsc extends EntryQueryFactory {
    public AllEntriesAsc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
