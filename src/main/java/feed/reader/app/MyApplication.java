/*
 * Sets up the app process: it initialises AppConfig, builds the Room database and wraps it in the
 * data component that other classes fetch through getDataComponent. When the database file is
 * first created, a Room callback fills the category and feed tables from feeds.json in the assets.
 * As Configuration.Provider, it also gives WorkManager a default configuration.
 */
package feed.reader.app;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.work.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import app.feed.reader.AppConfig;
import app.feed.reader.AppExecutors;
import app.feed.reader.data.AppDataComponent;
import app.feed.reader.data.AppDatabase;

public class MyApplication extends Application implements Configuration.Provider {

    public AppDataComponent dataComponent;
    public final AppExecutors appExecutors = new AppExecutors();

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(this);
        // Room opens the file lazily, so the seeding callback runs on the first database access,
        // on the thread that makes it, not here.
        AppDatabase database = Room.databaseBuilder(this, AppDatabase.class, "feed_reader.db")
                .addCallback(new RoomDatabase.Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        loadFeeds(db);
                    }
                })
                .build();
        dataComponent = new AppDataComponent(database);
    }

    public AppDataComponent getDataComponent() {
        return dataComponent;
    }

    /**
     * Fills the category and feed tables from the shipped feeds.json when the database is created.
     */
    public void loadFeeds(SupportSQLiteDatabase db) {
        try (InputStream in = getAssets().open("feeds.json")) {
            // The \\A delimiter matches only the start of the input, so next() returns the whole
            // file as one string.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            JSONArray categories = new JSONObject(json).getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", category.getInt("id"));
                values.put("title", category.getString("title"));
                // CONFLICT_REPLACE makes a repeated id in the JSON overwrite the earlier row
                // instead of failing.
                db.insert("category", SQLiteDatabase.CONFLICT_REPLACE, values);
                JSONArray feeds = category.getJSONArray("feeds");
                for (int j = 0; j < feeds.length(); j++) {
                    JSONObject feed = feeds.getJSONObject(j);
                    values = new ContentValues();
                    values.put("id", feed.getInt("id"));
                    // The feed's category id comes from the enclosing category object, not from
                    // the feed's own JSON.
                    values.put("category_id", category.getInt("id"));
                    values.put("title", feed.getString("title"));
                    values.put("path", feed.getString("path"));
                    db.insert("feed", SQLiteDatabase.CONFLICT_REPLACE, values);
                }
            }
        } catch (Exception e) {
            // Any read or parse error is rethrown from the creation callback, so it surfaces at
            // the first database access rather than leaving empty tables.
            throw new IllegalStateException("feeds.json cannot be loaded", e);
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
