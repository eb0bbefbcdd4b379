/*
 * setTheme runs before super.onCreate, so every view inflated afterwards takes the stored theme,
 * the toolbar included. Subclasses add their content to R.id.content below the toolbar that
 * becomes the action bar.
 */
package feed.reader.app.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.feed.core.ui.theme.AppTheme;
import app.feed.reader.data.AppPreferences;
import udaku.special.app.R;

/**
 * A screen in the stored theme, its content under the toolbar of activity_content.
 */
public abstract class ContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppTheme.valueOf(AppPreferences.getAppTheme(this)).styleRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        setSupportActionBar(findViewById(R.id.toolbar));
    }
}
