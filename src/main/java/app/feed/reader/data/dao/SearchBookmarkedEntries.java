/*
 * A bare EntryQueryFactory subclass; the given query, not this class, determines the rows paged.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class SearchBookmarkedEntries extends EntryQueryFactory {
    public SearchBookmarkedEntries(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
