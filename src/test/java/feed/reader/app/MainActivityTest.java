/*
 * Robolectric checks of MainActivity's first start and of the Dimens constants. The start test
 * builds the activity itself instead of using TestSupport.startMain. It sets a zero-permit gate so
 * that the server holds every request and the refresh spinner can be seen before any answer
 * arrives.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import app.feed.tabs.EntryListFragment;
import app.resources.dimen.Dimens;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRefreshesWithTheSpinnerAndShowsTheFeedsEntriesNewestFirst() throws Exception {
        TestSupport.startServer(RuntimeEnvironment.getApplication(), null);
        // With no permits, each request blocks until the release below, so the spinner must still
        // be on when first checked; the 10 permits then let the waiting requests through.
        TestSupport.gate = new Semaphore(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_refresh_layout);
        TestSupport.idleUntil(spinner::isRefreshing);
        TestSupport.gate.release(10);

        EntryListFragment list = activity.getEntryListFragment();
        assertNotNull(list);
        // Type 1 is the all-entries list, the same type the other tests select with showEntries(1,
        // 0, ...).
        assertEquals(1, list.listType);
        RecyclerView entries = activity.findViewById(R.id.entry_list);
        TestSupport.idleUntil(() -> entries.getAdapter().getItemCount() == 7 && entries.getChildCount() > 2
                && !spinner.isRefreshing());
        // The first three laid-out rows must follow the newest-first order.
        assertEquals(Arrays.asList("New phone chips use less power", "Final put off by the storm",
                "Storm reaches the coast"), TestSupport.rowTitles(entries, R.id.entry_title).subList(0, 3));
    }

    @Test
    public void eachDimensFieldIsTheIdOfItsDimen() throws Exception {
        // Every public field of Dimens must hold the id of a dimen resource with the same name,
        // matched through getResourceEntryName.
        for (Field field : Dimens.class.getFields()) {
            assertEquals(field.getName(), RuntimeEnvironment.getApplication().getResources()
                    .getResourceEntryName(field.getInt(null)));
        }
    }
}
