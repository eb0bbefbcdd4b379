/*
 * Binds EntryRowsFactory to entry_search, with a new EntryRecord for each row and invalidation
 * when that table changes.
 */
package app.feed.core.data.dao;

import androidx.room.RoomSQLiteQuery;

import app.feed.core.data.model.EntryRecord;

/**
 * Pages the rows of a query on entry_search.
 */
public class EntrySearchQueryFactory extends EntryRowsFactory<EntryRecord> {

    public EntrySearchQueryFactory(EntryDao dao, RoomSQLiteQuery query) {
        super(dao.__db, query, "entry_search", EntryRecord::new);
    }
}
