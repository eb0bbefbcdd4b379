/*
 * Passes each list query to the shared paging base class. It also supplies this DAO's Room
 * database, the table name entries and Entry's row constructor.
 */
package app.feed.reader.data.dao;

import androidx.room.RoomSQLiteQuery;

import app.feed.core.data.dao.EntryRowsFactory;
import app.feed.core.data.model.Entry;

/**
 * Pages the rows of one of EntryListFragment's queries on entries; each list mode names its own
 * subclass.
 */
public class EntryQueryFactory extends EntryRowsFactory<Entry> {

    public EntryQueryFactory(EntryDatabase database, RoomSQLiteQuery query) {
        super(database.__db, query, "entries", Entry::new);
    }
}
