/*
 * Forwards its database and query to EntryQueryFactory unchanged; the query picks the rows to
 * page.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class CategoryUnreadEntriesAsc extends EntryQueryFactory {
    public CategoryUnreadEntriesAsc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
