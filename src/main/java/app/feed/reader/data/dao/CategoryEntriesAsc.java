/*
 * Holds no logic of its own: EntryQueryFactory pages whatever query the caller hands it.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

public class CategoryEntriesAsc extends EntryQueryFactory {
    public CategoryEntriesAsc(EntryDatabase database, RoomSQLiteQuery query) {
        super(database, query);
    }
}
