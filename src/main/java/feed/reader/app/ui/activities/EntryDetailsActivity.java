/*
 * Hosts an EntryPagerFragment in the shared content layout and reflects its position in the
 * toolbar and the previous/next menu. setEntryPosition stores position and total, sets the title
 * and invalidates the menu, so onPrepareOptionsMenu enables the arrows against the new values.
 * Menu taps go back to the pager through moveToAdjacentEntry.
 */
package feed.reader.app.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.feed.tabs.EntryPagerFragment;
import udaku.special.app.R;

/**
 * Pages through the entries of a list, from the one tapped.
 */
public class EntryDetailsActivity extends ContentActivity {

    /**
     * Both are 0 until setEntryPosition runs, which leaves both arrows disabled.
     */
    public int position, total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            // Only on a fresh start, because after recreation the fragment manager restores the
            // pager, and adding another would stack a second one in R.id.content.
            getSupportFragmentManager().beginTransaction().add(R.id.content, new EntryPagerFragment()).commit();
        }
    }

    /**
     * Shows "position+1 / total"; position is zero-based.
     */
    public void setEntryPosition(int position, int total) {
        this.position = position;
        this.total = total;
        getSupportActionBar().setTitle((position + 1) + " / " + total);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entry_details, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_previous).setEnabled(position > 0);
        // With total 7, position 6 ("7 / 7") disables next and position 0 disables previous.
        menu.findItem(R.id.action_next).setEnabled(position < total - 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment added in onCreate.
        EntryPagerFragment pager = (EntryPagerFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (item.getItemId() == R.id.action_previous || item.getItemId() == R.id.action_next) {
            pager.moveToAdjacentEntry(item.getItemId() == R.id.action_next);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
