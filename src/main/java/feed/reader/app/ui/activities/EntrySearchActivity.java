/*
 * Adds an EntrySearchFragment to the themed content layout on first creation only; after
 * recreation the fragment manager restores it.
 */
package feed.reader.app.ui.activities;

import android.os.Bundle;

import app.feed.tabs.EntrySearchFragment;
import udaku.special.app.R;

/**
 * The search screen: searches the search feed and lists what it finds.
 */
public class EntrySearchActivity extends ContentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new EntrySearchFragment()).commit();
        }
    }
}
