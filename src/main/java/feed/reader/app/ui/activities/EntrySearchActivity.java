package feed.reader.app.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.feed.core.ui.theme.AppTheme;
import app.feed.reader.data.AppPreferences;
import app.feed.tabs.EntrySearchFragment;
import udaku.special.app.R;

/**
 * The search screen: searches the search feed and lists what it finds.
 */
public class EntrySearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppTheme.valueOf(AppPreferences.getAppTheme(this)).styleRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new EntrySearchFragment()).commit();
        }
    }
}
