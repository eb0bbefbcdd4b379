package app.feed.core.data.model;

import androidx.room.Entity;

/**
 * A search result, kept in entry_search with the columns of entries.
 */
@Entity(tableName = "entry_search")
public class EntryRecord extends Entry {
}
