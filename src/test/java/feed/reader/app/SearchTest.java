/*
 * Robolectric tests of entry search in two places. On MainActivity, the search action view filters
 * the entry list in place. EntrySearchActivity queries the server's search address and lists the
 * results in its own RecyclerView. searchField and submit expand a menu item's SearchView and
 * submit a query, and the tests then await the outcome with TestSupport.idleUntil. Tapping a
 * result stores it as an entry and opens EntryDetailsActivity with that entry's id.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static feed.reader.app.TestSupport.count;
import static feed.reader.app.TestSupport.entryList;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import app.feed.reader.data.AppPreferences;
import app.feed.tabs.EntrySearchFragment;
import feed.reader.app.ui.activities.EntryDetailsActivity;
import feed.reader.app.ui.activities.EntrySearchActivity;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Expands the menu item so that its SearchView is open before the caller sets a query on it.
     */
    public static SearchView searchField(MenuItem item) {
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void listSearchShowsTheMatchingEntriesUntilTheFieldCloses() throws Exception {
        MainActivity activity = TestSupport.startMain(null, 7);
        // A query of spaces only must not put the list into search mode, as the is_search flag
        // shows.
        searchField(activity.searchItem).setQuery("  ", true);
        TestSupport.idle();
        assertFalse(AppPreferences.prefs(activity).getBoolean("is_search", false));

        // a word that only the storm item's article holds
        searchField(activity.searchItem).setQuery("roads", true);
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 1);
        assertEquals("roads", activity.getSupportActionBar().getSubtitle());
        assertTrue(activity.searchItem.isActionViewExpanded());
        // The search is also recorded as an analytics event carrying its term.
        assertTrue(FirebaseAnalytics.INSTANCE.events.contains("search search_term=roads"));

        // Collapsing the field ends the search: all seven rows return and is_search is cleared.
        activity.searchItem.collapseActionView();
        TestSupport.idleUntil(() -> entryList(activity).getAdapter().getItemCount() == 7);
        assertFalse(AppPreferences.prefs(activity).getBoolean("is_search", false));
    }

    /**
     * Looks up the search item in the options menu, submits the query and returns the results list
     * so the caller can wait on its adapter.
     */
    public static RecyclerView submit(EntrySearchActivity activity, String query) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        searchField(item).setQuery(query, true);
        return activity.findViewById(R.id.recycler_view_list);
    }

    @Test
    public void searchScreenListsEachFoundUrlOnceAndClearsOnFocus() throws Exception {
        File data = TestSupport.copyOfData();
        File tech = new File(data, "feeds/tech.xml");
        // A tech entry with the storm item's link is added, so the served feeds hold that URL
        // twice while the results must show it only once.
        Files.write(tech.toPath(), new String(Files.readAllBytes(tech.toPath())).replaceFirst("<entry>",
                "<entry><title>Storm reaches the coast</title><link href=\"https://news.example.com/world/storm-coast\"/>"
                        + "<published>2026-12-14T08:00:00Z</published></entry>\n<entry>").getBytes());
        TestSupport.startServer(org.robolectric.RuntimeEnvironment.getApplication(), data);
        EntrySearchActivity activity = Robolectric.buildActivity(EntrySearchActivity.class).setup().get();
        // The gate is set after setup, so only the search requests wait, and the progress bar can
        // be seen visible before the answers are let through.
        TestSupport.gate = new Semaphore(0);
        RecyclerView results = submit(activity, "storm");
        View progress = activity.findViewById(R.id.progressBar);
        TestSupport.idleUntil(() -> progress.getVisibility() == View.VISIBLE);
        TestSupport.gate.release(10);
        TestSupport.idleUntil(() -> results.getAdapter().getItemCount() == 2 && progress.getVisibility() == View.INVISIBLE);
        // Three rows are stored while two are shown: the duplicate URL stays in entry_search but
        // is listed once.
        assertEquals(3, count("SELECT COUNT(*) FROM entry_search"));

        // Focus is moved to the list first, so that focusing the search text field is a real focus
        // change; that change is what clears the results.
        results.setFocusable(true);
        results.requestFocus();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()
                .findViewById(R.id.search_src_text).requestFocus());
        TestSupport.idleUntil(() -> results.getAdapter().getItemCount() == 0);
    }

    @Test
    public void tappedResultIsStoredAsANewUnreadEntryAndOpens() throws Exception {
        MainActivity main = TestSupport.startMain(null, 7);
        shadowOf(main).clickMenuItem(R.id.action_search);
        // Robolectric records the started intent but does not launch the activity, so the test
        // builds EntrySearchActivity itself afterwards.
        assertEquals(EntrySearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Marking every entry read lets the test see that the tapped result comes back unread.
        TestSupport.sql("UPDATE entries SET is_unread = 0");
        // count returns the first column of the first row, so here it reads the entry's id.
        long oldId = count("SELECT id FROM entries WHERE url = 'https://tech.example.com/open-data'");
        EntrySearchActivity activity = Robolectric.buildActivity(EntrySearchActivity.class).setup().get();
        // "open" also stands inside "reopens" of another item, which the full-text query does not find
        RecyclerView results = submit(activity, "open");
        TestSupport.idleUntil(() -> results.getAdapter().getItemCount() == 1 && results.getChildCount() == 1);
        // Tapping the result stores it as a new row, so its id exceeds the old one, and the
        // started intent carries that new id as entry_id.
        results.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailsActivity.class.getName(), opened.getComponent().getClassName());
        long newId = count("SELECT id FROM entries WHERE url = 'https://tech.example.com/open-data'");
        assertTrue(newId > oldId);
        assertEquals(newId, opened.getIntExtra("entry_id", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM entries WHERE url = 'https://tech.example.com/open-data' AND is_unread = 1"));
        EntryDetailsActivity details = Robolectric.buildActivity(EntryDetailsActivity.class, opened).setup().get();
        // The details pager must load exactly the one entry named by the intent.
        TestSupport.idleUntil(() -> EntryDetailsTest.pager(details).pagerAdapter.getCount() == 1);
        assertEquals(newId, EntryDetailsTest.pager(details).entryId);
        // The total stays at 7, so the old open-data row was replaced rather than kept beside the
        // new one.
        assertEquals(7, count("SELECT COUNT(*) FROM entries"));
        assertTrue(FirebaseAnalytics.INSTANCE.events.stream().anyMatch(e -> e.startsWith("select_content")));
    }

    @Test
    public void rotationKeepsTheQueryAndSearchesAgain() throws Exception {
        TestSupport.startServer(org.robolectric.RuntimeEnvironment.getApplication(), null);
        ActivityController<EntrySearchActivity> controller = Robolectric.buildActivity(EntrySearchActivity.class).setup();
        RecyclerView results = submit(controller.get(), "storm");
        TestSupport.idleUntil(() -> results.getAdapter().getItemCount() == 2);
        // recreate rebuilds the activity; the fragment under R.id.content must keep the query and
        // run it again to show the same 2 results.
        controller.recreate();
        EntrySearchFragment fragment = (EntrySearchFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content);
        assertEquals("storm", fragment.searchQuery);
        RecyclerView again = controller.get().findViewById(R.id.recycler_view_list);
        TestSupport.idleUntil(() -> again.getAdapter().getItemCount() == 2);
    }
}
