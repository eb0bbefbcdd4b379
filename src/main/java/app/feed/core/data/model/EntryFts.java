/*
 * Declares an FTS4 table over the title and content columns of entries, so queries can search them
 * with MATCH.
 */
package app.feed.core.data.model;

import androidx.room.Entity;
import androidx.room.Fts4;

/**
 * Full-text index over entries: its docid is entries.id, and Room's triggers keep it in step.
 */
@Fts4(contentEntity = Entry.class)
@Entity(tableName = "entries_fts")
public class EntryFts {
    public String title;
    public String content;
}
