/*
 * Room DAO for the entry_search table: it stores a batch of search results, finds one by url and
 * empties the table. Its database handle is what EntrySearchQueryFactory pages through.
 */
package app.feed.core.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RoomDatabase;

import java.util.List;

import app.feed.core.data.model.EntryRecord;

/**
 * The entry_search table: the search screen's results.
 */
@Dao
public abstract class EntryDao {

    public final RoomDatabase __db;

    public EntryDao(RoomDatabase db) {
        this.__db = db;
    }

    /**
     * Records with id 0 get new ids. Under the default ABORT strategy, a clash on id fails the
     * insert.
     */
    @Insert
    public abstract void insert(List<EntryRecord> records);

    @Query("SELECT * FROM entry_search WHERE url = :url LIMIT 1")
    public abstract EntryRecord findByUrl(String url);

    @Query("DELETE FROM entry_search")
    public abstract void clear();
}
