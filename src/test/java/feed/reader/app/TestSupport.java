/*
 * Shared helpers for the Robolectric tests. startServer replaces any running ContentServer, clears
 * the WorkManager and view-model singletons, and writes the server's addresses into the app
 * preferences, so it must run before an activity is built. The static server and gate are shared
 * across tests; when gate is set, the overridden handle blocks each request until a test releases
 * permits. idleUntil and idle drive the main looper, while sql and count go straight to the app
 * database's open helper.
 */
package feed.reader.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.feed.reader.data.AppPreferences;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;
import standin.server.ContentServer;

/**
 * Starts the stand-in content server, points the app at it, and runs the main looper until
 * background work has shown its result.
 */
public final class TestSupport {

    /**
     * The server last started; startServer stops it before starting another.
     */
    public static ContentServer server;
    /**
     * When set, each request to the server waits for a permit, so that a test sees the app waiting.
     */
    public static Semaphore gate;

    /**
     * Serves stubs/data, or the data folder given; the app's addresses point at it.
     */
    public static ContentServer startServer(Context context, File dataDir) throws Exception {
        // The singletons are cleared first, so that the app started next builds fresh ones for the
        // current test's application.
        resetWorkManager();
        // A large release frees any request thread still blocked on the previous gate before that
        // gate is dropped.
        if (gate != null) {
            gate.release(1000);
        }
        gate = null;
        if (server != null) {
            server.stop();
        }
        // A null folder means the shared stubs/data.
        server = new ContentServer(dataDir == null ? new File("stubs/data") : dataDir) {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (gate != null) {
                    // Each request takes one permit and keeps waiting even if its thread is
                    // interrupted.
                    gate.acquireUninterruptibly();
                }
                super.handle(exchange);
            }
        };
        // commit writes synchronously, so the addresses are stored before the activity reads them.
        AppPreferences.prefs(context).edit()
                .putString("feeds_base_url", server.baseUrl())
                .putString("search_feed_url", server.baseUrl() + "search?q=")
                .putString("youtube_api_url", server.baseUrl() + "youtube/v3/")
                .commit();
        return server;
    }

    /**
     * MainActivity against the stand-in server, once its list shows the given number of entries.
     */
    public static MainActivity startMain(File dataDir, int entries) throws Exception {
        startServer(RuntimeEnvironment.getApplication(), dataDir);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.entry_list);
        // Also waiting for a laid-out child makes sure rows exist for helpers such as rowTitles.
        idleUntil(() -> list.getAdapter().getItemCount() == entries && list.getChildCount() > 0);
        return activity;
    }

    public static RecyclerView entryList(MainActivity activity) {
        return activity.findViewById(R.id.entry_list);
    }

    /**
     * Runs SQL on the app's database, as a change made elsewhere.
     */
    public static void sql(String sql, Object... args) {
        ((MyApplication) RuntimeEnvironment.getApplication()).getDataComponent().appDatabase
                .getOpenHelper().getWritableDatabase().execSQL(sql, args);
    }

    /**
     * Returns column 0 of the first row as a long; the query must return at least one row, and the
     * helper serves just as well to read an id.
     */
    public static long count(String sql) {
        android.database.Cursor cursor = ((MyApplication) RuntimeEnvironment.getApplication()).getDataComponent()
                .appDatabase.getOpenHelper().getReadableDatabase().query(sql);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * A copy of stubs/data that a test may change.
     */
    public static File copyOfData() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("data").toFile();
        new File(dir, "feeds").mkdir();
        for (String name : new String[]{"youtube.json", "feeds/world.xml", "feeds/tech.xml", "feeds/sports.xml"}) {
            java.nio.file.Files.copy(new File("stubs/data", name).toPath(), new File(dir, name).toPath());
        }
        return dir;
    }

    /**
     * WorkManager's singletons, and the view model factory's, outlive the application of a test.
     */
    public static void resetWorkManager() throws Exception {
        // Both static instances are nulled, so the next WorkManager lookup builds a new one for
        // the current application.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds (at most 20 s).
     */
    public static void idleUntil(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time; each round advances the looper's clock 50 ms, then
        // sleeps 10 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Advances the looper's clock 500 ms, running whatever was posted or is due in that time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The texts a view tree shows, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view contributes nothing, not even from its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The titles of a list's rows that are laid out.
     */
    public static List<String> rowTitles(RecyclerView list, int titleId) {
        // Only laid-out children are read, so rows outside the window are missing; each row must
        // contain a TextView with titleId.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }
}
