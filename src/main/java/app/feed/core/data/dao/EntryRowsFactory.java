/*
 * Builds paged data sources that run one Room query on an entries-shaped table and turn each
 * cursor page into fresh row objects of the chosen Entry subclass. Paging calls create again
 * whenever a source is invalidated, which Room does when the named table changes.
 */
package app.feed.core.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.feed.core.data.model.Entry;

/**
 * Pages the rows of a query on a table of entries, read into the given kind of row.
 */
public class EntryRowsFactory<T extends Entry> extends DataSource.Factory<Integer, T> {

    public final RoomDatabase db;
    public final RoomSQLiteQuery query;
    public final String table;
    public final Supplier<T> row;

    public EntryRowsFactory(RoomDatabase db, RoomSQLiteQuery query, String table, Supplier<T> row) {
        this.db = db;
        this.query = query;
        this.table = table;
        this.row = row;
    }

    @Override
    public DataSource<Integer, T> create() {
        return new LimitOffsetDataSource<T>(db, query, false, table) {
            @Override
            protected List<T> convertRows(Cursor cursor) {
                List<T> rows = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // row.get() supplies a new object for each row, so rows never share fields.
                    // fromCursor fills only the columns the query selected.
                    rows.add(Entry.fromCursor(cursor, row.get()));
                }
                return rows;
            }
        };
    }
}
