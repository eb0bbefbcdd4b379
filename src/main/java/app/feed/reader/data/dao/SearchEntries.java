/*
 * EntryQueryFactory under its own name; which rows are paged depends only on the query.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class SearchEntries extends EntryQueryFactory {
    public SearchEntries(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
