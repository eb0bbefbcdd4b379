/*
 * Another EntryQueryFactory under its own name; the rows and their order come only from the query.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class CategoryEntriesDesc extends EntryQueryFactory {
    public CategoryEntriesDesc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
