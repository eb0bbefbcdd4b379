/*
 * No behaviour beyond EntryQueryFactory; the paged rows are whatever the passed query returns.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class UnreadEntriesDesc extends EntryQueryFactory {
    public UnreadEntriesDesc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
