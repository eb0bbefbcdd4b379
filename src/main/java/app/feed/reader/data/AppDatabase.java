/*
 * Declares the Room database that holds entries, their full-text index, read records, categories,
 * feeds and video items. It is at schema version 1 and exports no schema. It hands out the three
 * DAOs through which the app reads and writes these tables.
 */
package app.feed.reader.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.feed.core.data.dao.EntryDao;
import app.feed.core.data.dao.YoutubeDao;
import app.feed.core.data.entity.Category;
import app.feed.core.data.entity.Feed;
import app.feed.core.data.entity.YoutubeTypeItem;
import app.feed.core.data.entity.YoutubeVideoItem;
import app.feed.core.data.model.Entry;
import app.feed.core.data.model.EntryFts;
import app.feed.core.data.model.EntryRecord;
import app.feed.reader.data.dao.EntryDatabase;

@Database(entities = {Entry.class, EntryFts.class, EntryRecord.class, Category.class, Feed.class,
        YoutubeTypeItem.class, YoutubeVideoItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract EntryDatabase entryDatabase();

    public abstract EntryDao entrySearchDao();

    public abstract YoutubeDao youtubeDao();
}
