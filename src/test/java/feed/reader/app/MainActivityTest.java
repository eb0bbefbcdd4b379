package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.feed.tabs.EntryListFragment;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheAllItemsListWithTheFeedsEntriesNewestFirst() throws Exception {
        TestSupport.startServer(RuntimeEnvironment.getApplication(), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        EntryListFragment list = activity.getEntryListFragment();
        assertNotNull(list);
        assertEquals(1, list.listType);
        RecyclerView entries = activity.findViewById(R.id.entry_list);
        TestSupport.idleUntil(() -> entries.getAdapter().getItemCount() == 7 && entries.getChildCount() > 2);
        assertEquals(Arrays.asList("New phone chips use less power", "Final put off by the storm",
                "Storm reaches the coast"), TestSupport.rowTitles(entries, R.id.entry_title).subList(0, 3));
    }
}
