/*
 * Robolectric tests of the entry details screen as opened from the main list. open taps a row,
 * checks the request code of the started intent, builds EntryDetailsActivity from that intent and
 * waits until the pager holds the expected count. pager and listIds read the pager fragment and
 * the ids the list shows, for comparison. Each test starts the main screen through
 * TestSupport.startMain, which shows seven entries here. count and sql read and change the entry
 * database directly, so the tests check what the screens store as well as what they show.
 */
package feed.reader.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static feed.reader.app.TestSupport.count;
import static feed.reader.app.TestSupport.entryList;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.feed.core.data.model.Entry;
import app.feed.reader.data.AppPreferences;
import app.feed.tabs.EntryListFragment;
import app.feed.tabs.EntryPagerFragment;
import feed.reader.app.ui.activities.EntryDetailsActivity;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class EntryDetailsTest {

    /**
     * Taps a row of the list shown and starts the details screen it asks for.
     */
    public static EntryDetailsActivity open(MainActivity activity, int row, int total) {
        RecyclerView list = entryList(activity);
        // Scrolling first makes the list bind a holder for the row; without one there is nothing
        // to click.
        list.scrollToPosition(row);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because a request started from a fragment reaches the
        // activity with the fragment's index in the upper bits.
        assertEquals(101, started.requestCode & 0xffff);
        // setup() runs create, start and resume, so the pager fragment is added before the wait
        // below.
        EntryDetailsActivity details = Robolectric.buildActivity(EntryDetailsActivity.class, started.intent).setup().get();
        // The pager's adapter fills after setup returns, so the test waits until it holds total
        // entries.
        TestSupport.idleUntil(() -> total == pager(details).pagerAdapter.getCount());
        return details;
    }

    public static EntryPagerFragment pager(EntryDetailsActivity details) {
        return (EntryPagerFragment) details.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static int[] listIds(MainActivity activity, int total) {
        EntryListFragment list = activity.getEntryListFragment();
        int[] ids = new int[total];
        for (int i = 0; i < total; i++) {
            Entry entry = list.getEntry(i);
            // A row the list has not loaded yet shows as -1, so it fails the array comparison.
            ids[i] = entry == null ? -1 : entry.id;
        }
        return ids;
    }

    @Test
    public void tappedEntryOpensInThePagerAndBecomesRead() throws Exception {
        MainActivity activity = TestSupport.startMain(null, 7);
        // Row 2 is the third entry; its id is read before opening so its database row can be
        // checked afterwards.
        Entry third = activity.getEntryListFragment().getEntry(2);
        EntryDetailsActivity details = open(activity, 2, 7);

        // Row 2 of 7 shows as "3 / 7" because the title adds one to the zero-based position.
        assertEquals("3 / 7", details.getSupportActionBar().getTitle());
        TestSupport.idleUntil(() -> details.findViewById(R.id.entry_title) != null);
        ViewPager viewPager = details.findViewById(R.id.view_pager);
        // the article of content:encoded, not the description before it
        TestSupport.idleUntil(() -> TestSupport.texts(viewPager).stream().anyMatch(text -> text.contains("roads are closed")));
        assertEquals(2, viewPager.getCurrentItem());
        // Viewing an entry clears is_unread and sets is_recent_read; the test waits because the
        // write is not immediate.
        TestSupport.idleUntil(() -> count("SELECT is_unread FROM entries WHERE id = " + third.id) == 0);
        assertEquals(1, count("SELECT is_recent_read FROM entries WHERE id = " + third.id));
    }

    @Test
    public void nextAndPreviousFollowTheListAndTheListComesBackToTheLastEntry() throws Exception {
        MainActivity activity = TestSupport.startMain(null, 7);
        EntryDetailsActivity details = open(activity, 2, 7);
        // Two taps on next from row 2 land on row 4, "5 / 7".
        shadowOf(details).clickMenuItem(R.id.action_next);
        shadowOf(details).clickMenuItem(R.id.action_next);
        TestSupport.idle();
        assertEquals("5 / 7", details.getSupportActionBar().getTitle());
        assertEquals(activity.getEntryListFragment().getEntry(4).id, pager(details).entryId);
        shadowOf(details).clickMenuItem(R.id.action_previous);
        TestSupport.idle();
        assertEquals("4 / 7", details.getSupportActionBar().getTitle());
        // The stored position follows the pager, here 3 after moving back from 4.
        assertEquals(3, AppPreferences.getEntryPosition(activity, 0));

        // Delivering the result makes the list scroll until row 3 is visible and reset the stored
        // position to 0.
        activity.getEntryListFragment().onActivityResult(101, 0, new Intent());
        GridLayoutManager layout = (GridLayoutManager) entryList(activity).getLayoutManager();
        TestSupport.idleUntil(() -> layout.findLastVisibleItemPosition() >= 3 && AppPreferences.getEntryPosition(activity, 0) == 0);

        // nothing moves past the last or the first entry
        ViewPager pages = details.findViewById(R.id.view_pager);
        // Jumps straight to the last page; next at "7 / 7" stays there.
        pages.setCurrentItem(6, false);
        shadowOf(details).clickMenuItem(R.id.action_next);
        TestSupport.idle();
        assertEquals("7 / 7", details.getSupportActionBar().getTitle());
        pages.setCurrentItem(0, false);
        shadowOf(details).clickMenuItem(R.id.action_previous);
        int first = activity.getEntryListFragment().getEntry(0).id;
        // Reaching the first entry also marks it recently read, which is what this wait watches.
        TestSupport.idleUntil(() -> count("SELECT is_recent_read FROM entries WHERE id = " + first) == 1);
        assertEquals("1 / 7", details.getSupportActionBar().getTitle());
        // Gives work off the main thread real time to finish, then runs what it posted, before the
        // test ends.
        Thread.sleep(300);
        TestSupport.idle();
    }

    @Test
    public void pagerPagesThroughTheEntriesInTheOrderTheListShows() throws Exception {
        MainActivity activity = TestSupport.startMain(null, 7);
        // Bookmarking the entries whose urls hold "world" leaves the bookmarks list with 3 rows.
        TestSupport.sql("UPDATE entries SET is_bookmarked = 1 WHERE url LIKE '%world%'");
        activity.showEntries(2, 0, false, "Bookmarks");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 3);
        // For bookmarks (list type 2), the pager must hold the list's ids in the list's order.
        assertArrayEquals(listIds(activity, 3), pager(open(activity, 0, 3)).pagerAdapter.entryIds);

        // commit writes the setting synchronously, before the next list is created and reads it.
        AppPreferences.prefs(activity).edit().putBoolean("oldest_first", true).commit();
        activity.showEntries(1, 1, true, "World");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 3);
        assertArrayEquals(listIds(activity, 3), pager(open(activity, 1, 3)).pagerAdapter.entryIds);

        // With the sports entries read and only unread entries listed, 5 of the 7 remain.
        TestSupport.sql("UPDATE entries SET is_unread = 0 WHERE url LIKE '%sports%'");
        AppPreferences.prefs(activity).edit().putString("entries_list_mode", "unread_entries")
                .putBoolean("oldest_first", false).commit();
        activity.showEntries(1, 0, false, "All items");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 5);
        assertArrayEquals(listIds(activity, 5), pager(open(activity, 0, 5)).pagerAdapter.entryIds);

        // A stored search for "storm" narrows all items to 2 rows, and the pager must keep to
        // those.
        AppPreferences.setIsSearch(activity, true);
        AppPreferences.setSearchQuery(activity, "storm");
        activity.showEntries(1, 0, false, "All items");
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 2);
        assertArrayEquals(listIds(activity, 2), pager(open(activity, 0, 2)).pagerAdapter.entryIds);
    }

    @Test
    public void fontSizeChangeRedrawsThePages() throws Exception {
        MainActivity activity = TestSupport.startMain(null, 7);
        EntryDetailsActivity details = open(activity, 0, 7);
        TestSupport.idleUntil(() -> details.findViewById(R.id.entry_content) != null);
        // The content must be redrawn at 24 sp while the screen is open, that is 24 times
        // scaledDensity in pixels.
        AppPreferences.prefs(details).edit().putInt("entry_detail_font_size", 24).commit();
        TestSupport.idleUntil(() -> {
            TextView content = details.findViewById(R.id.entry_content);
            return content != null && content.getTextSize() == 24 * details.getResources().getDisplayMetrics().scaledDensity;
        });
    }
}
