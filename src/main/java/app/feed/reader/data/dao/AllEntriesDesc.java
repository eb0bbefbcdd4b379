/*
 * A named EntryQueryFactory with no code of its own; its query fixes the rows and their order.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class AllEntriesDesc extends EntryQueryFactory {
    public AllEntriesDesc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
