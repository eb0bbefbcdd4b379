/*
 * Robolectric tests of the main entry list. Each test starts MainActivity through TestSupport
 * against a ContentServer that serves stubs/data or an edited copy of it. It then drives the
 * activity and checks both the rows shown and the rows counted in the database with SQL. Results
 * arrive asynchronously, so the tests wait with TestSupport.idleUntil, which advances the main
 * looper until a condition holds, and TestSupport.idle then lets pending posts settle. The served
 * data yields three categories, three feeds and seven entries, and every count below rests on
 * those numbers.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static feed.reader.app.TestSupport.count;
import static feed.reader.app.TestSupport.entryList;
import static feed.reader.app.TestSupport.rowTitles;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.feed.reader.data.AppPreferences;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class EntryListTest {

    @Test
    public void firstStartStoresTheShippedFeedsAndRefreshesOnce() throws Exception {
        // startMain returns only once the list shows 7 rows, so the first refresh has already
        // stored its entries when the counts run.
        MainActivity activity = TestSupport.startMain(null, 7);
        assertEquals(3, count("SELECT COUNT(*) FROM category"));
        assertEquals(3, count("SELECT COUNT(*) FROM feed"));
        assertEquals(7, count("SELECT COUNT(*) FROM entries WHERE is_unread = 1"));
        // an Atom entry's content, not the summary before it
        assertEquals(1, count("SELECT COUNT(*) FROM entries WHERE content LIKE '%chips halve the power%'"));
        // the work's finished state reaches the list from a background thread, not on the looper's clock
        TestSupport.idleUntil(() -> AppPreferences.prefs(activity).getBoolean("is_category_refreshed_0", false));
        // The extra idle lets work posted after the flag was written run, and the flag is then
        // checked again to show it stayed set.
        TestSupport.idle();
        assertTrue(AppPreferences.prefs(activity).getBoolean("is_category_refreshed_0", false));
        // With the server stopped, a refresh could add nothing, so the seven rows below can only
        // come from what was already stored.
        TestSupport.server.stop();
        // the list shown again does not refresh by itself
        activity.showEntries(1, 0, false, "All items");
        TestSupport.idle();
        assertEquals(7, entryList(activity).getAdapter().getItemCount());
    }

    @Test
    public void refreshAddsNewItemsOnceAndKeepsFeedsThatCannotBeFetched() throws Exception {
        // A private copy lets the test delete and rewrite feed files while the server serves that
        // folder.
        File data = TestSupport.copyOfData();
        File sports = new File(data, "feeds/sports.xml");
        byte[] sportsFeed = Files.readAllBytes(sports.toPath());
        // Without sports.xml, the first start stores only the other feeds' 5 entries; the file is
        // written back before the refresh so its 2 entries are new then.
        sports.delete();
        MainActivity activity = TestSupport.startMain(data, 5);

        Files.write(sports.toPath(), sportsFeed);
        File world = new File(data, "feeds/world.xml");
        // One item is inserted before the first existing world item, so the refresh should give 5
        // stored + 2 sports + 1 new = 8 entries.
        Files.write(world.toPath(), new String(Files.readAllBytes(world.toPath())).replace("<item>",
                "<item><title>Bridge opens</title><link>https://news.example.com/bridge</link>"
                        + "<pubDate>Tue, 15 Dec 2026 20:00:00 +0000</pubDate><description>New bridge.</description></item>\n<item>")
                .getBytes());
        // an empty answer is a feed with no entries; the others are stored
        Files.write(new File(data, "feeds/tech.xml").toPath(), new byte[0]);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        RecyclerView list = entryList(activity);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        TestSupport.idle();
        // The inserted item is the newest, so it sorts to position 0.
        assertEquals("Bridge opens", activity.getEntryListFragment().getEntry(0).title);
        // Eight rows in the table show that tech's stored entries survived its empty answer and
        // that nothing was stored twice.
        assertEquals(8, count("SELECT COUNT(*) FROM entries"));
    }

    @Test
    public void listModesShowTheRowsTheirQueriesSelect() throws Exception {
        MainActivity activity = TestSupport.startMain(null, 7);
        RecyclerView list = entryList(activity);
        // Bookmarking the sports entries gives the bookmarks list, type 2, its expected two rows.
        TestSupport.sql("UPDATE entries SET is_bookmarked = 1 WHERE url LIKE '%sports%'");
        activity.showEntries(2, 0, false, "Bookmarks");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 2);

        // List type 1 with category 2 and the category flag set narrows the list to two entries;
        // the child-count condition makes sure rows are laid out before their titles are read.
        activity.showEntries(1, 2, true, "Technology");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 2 && entryList(activity).getChildCount() == 2);
        assertEquals(Arrays.asList("New phone chips use less power", "Open data portal goes live"),
                rowTitles(entryList(activity), R.id.entry_title));

        // Marking the world entries read leaves 4 unread; with the unread mode and oldest-first
        // preferences, the asserted title must be the oldest of those four.
        TestSupport.sql("UPDATE entries SET is_unread = 0 WHERE url LIKE '%world%'");
        AppPreferences.prefs(activity).edit().putString("entries_list_mode", "unread_entries")
                .putBoolean("oldest_first", true).commit();
        activity.showEntries(1, 0, false, "All items");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 4 && entryList(activity).getChildCount() > 0);
        assertEquals("Local club wins the derby", rowTitles(entryList(activity), R.id.entry_title).get(0));

        // Each layout_type value is paired with the item layout the adapter must inflate and the
        // integer resource that gives the grid's span count.
        String[] types = {"layout_type_list", "layout_type_double", "layout_type_large"};
        int[][] layouts = {{R.layout.list_item_entry_compact, R.integer.num_entry_columns_compact},
                {R.layout.list_item_entry_compact_media, R.integer.num_entry_columns_compact_media},
                {R.layout.list_item_entry_large, R.integer.num_entry_columns_large}};
        // The list is shown again after each preference change so that the new layout is applied
        // before the adapter and span count are checked.
        for (int i = 0; i < types.length; i++) {
            AppPreferences.prefs(activity).edit().putString("layout_type", types[i]).commit();
            activity.showEntries(1, 0, false, "All items");
            TestSupport.idle();
            assertEquals(layouts[i][0], activity.getEntryListFragment().adapter.layoutRes);
            assertEquals(activity.getResources().getInteger(layouts[i][1]),
                    ((GridLayoutManager) entryList(activity).getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void markAllAsReadAsksFirstAndOnlyWhenSomethingIsUnread() throws Exception {
        // The unread-only mode is stored before the activity starts, so the list filters from its
        // first load.
        AppPreferences.prefs(RuntimeEnvironment.getApplication()).edit().putString("entries_list_mode", "unread_entries").commit();
        MainActivity activity = TestSupport.startMain(null, 7);
        // in a category, its entries alone
        activity.showEntries(1, 2, true, "Technology");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 2);
        // The action asks first; only the dialog's positive button performs the update.
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 0);
        // Only the two Technology entries were marked, so 5 of the 7 stay unread.
        assertEquals(5, count("SELECT COUNT(*) FROM entries WHERE is_unread = 1"));

        // reset forgets the last dialog, so the next wait can only succeed on a newly shown one.
        ShadowDialog.reset();
        activity.showEntries(1, 0, false, "All items");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 5);
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The database is awaited first and the list second, because the list updates only after
        // the write.
        TestSupport.idleUntil(() -> count("SELECT COUNT(*) FROM entries WHERE is_unread = 1") == 0);
        // the unread-only list empties at once
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 0);

        // With nothing unread, the action must show no dialog; the sleep and idle give any
        // background check time to finish before asserting that none appeared.
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        Thread.sleep(300);
        TestSupport.idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void toolbarClickScrollsTheListToTheTop() throws Exception {
        MainActivity activity = TestSupport.startMain(null, 7);
        RecyclerView list = entryList(activity);
        // Scrolling to the last of the seven rows moves the first visible position off 0, so the
        // later return to 0 is a real change.
        list.scrollToPosition(6);
        TestSupport.idle();
        GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // The toolbar click alone must bring the list back to position 0.
        activity.toolbar.performClick();
        TestSupport.idleUntil(() -> layout.findFirstVisibleItemPosition() == 0);
    }
}
