/*
 * Passes both arguments up unchanged, so the query given alone decides the paged rows.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class UnreadEntriesAsc extends EntryQueryFactory {
    public UnreadEntriesAsc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
