/*
 * Keeps the search state in AppPreferences as is_search and search_query, not in the activity.
 * showEntries replaces the list fragment, which reads that state when it is created, and the
 * toolbar subtitle shows the stored query. The options menu exists only while an EntryListFragment
 * fills R.id.content, and it keeps the search field open while a search is stored. A preference
 * listener recreates the activity when the theme changes, and the title and subtitle survive
 * recreation through the saved instance state.
 */
package feed.reader.app.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import app.feed.core.data.entity.Category;
import app.feed.core.ui.theme.AppTheme;
import app.feed.reader.data.AppPreferences;
import app.feed.tabs.EntryListFragment;
import app.feed.tabs.ShareAppDialog;
import app.feed.tabs.ThemeDialogFragment;
import app.feed.tabs.YoutubeTabsFragment;
import feed.reader.app.MyApplication;
import udaku.special.app.R;

/**
 * The start: the entry lists (all items first, bookmarks, each category) and the YouTube tabs,
 * chosen in the navigation drawer, which also opens the theme and share dialogs.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * The current search item, or null when the menu has none; the collapse callback reads it to
     * tell whether a rebuilt menu opened the field again.
     */
    public MenuItem searchItem;

    /**
     * Kept in a field so that onDestroy unregisters the same instance; recreate restarts the
     * activity, and onCreate applies the new theme.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener themeListener = (prefs, key) -> {
        if ("theme_app".equals(key)) {
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for the inflated views to
        // use it.
        setTheme(AppTheme.valueOf(AppPreferences.getAppTheme(this)).styleRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(v -> AppPreferences.setToolbarClicked(this));
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Draws the drawer icon in its current open or closed state.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.inflateMenu(R.menu.menu_navigation);
        navigationView.setNavigationItemSelectedListener(this);
        // Runs on every onCreate; the category items appear once the background query returns.
        loadCategories();
        AppPreferences.registerListener(this, themeListener);

        if (savedInstanceState == null) {
            // A fresh start clears any leftover search, so the first list has no query; list type
            // 1, source 0 and isCategory false give all items.
            AppPreferences.setIsSearch(this, false);
            AppPreferences.setSearchQuery(this, "");
            showEntries(1, 0, false, getString(R.string.nav_drawer_all_items));
        } else {
            // The fragment manager restores the list, so only the toolbar text saved in
            // onSaveInstanceState is put back.
            getSupportActionBar().setTitle(savedInstanceState.getCharSequence("title"));
            getSupportActionBar().setSubtitle(savedInstanceState.getCharSequence("subtitle"));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("title", getSupportActionBar().getTitle());
        outState.putCharSequence("subtitle", getSupportActionBar().getSubtitle());
    }

    @Override
    protected void onDestroy() {
        AppPreferences.unregisterListener(this, themeListener);
        super.onDestroy();
    }

    public void loadCategories() {
        MyApplication app = (MyApplication) getApplication();
        // The query runs on the disk executor, and the menu is changed only on the UI thread
        // afterwards.
        app.appExecutors.diskIO.execute(() -> {
            List<Category> categories = app.getDataComponent().appDatabase.entryDatabase().getCategories();
            runOnUiThread(() -> {
                Menu menu = navigationView.getMenu().findItem(R.id.nav_categories).getSubMenu();
                for (Category category : categories) {
                    // The item's own listener handles the tap, so a category does not go through
                    // onNavigationItemSelected, and showEntries closes the drawer itself. A
                    // category is list type 1 with the category id as the source and isCategory
                    // true.
                    menu.add(R.id.nav_categories, Menu.NONE, Menu.NONE, category.title).setOnMenuItemClickListener(item -> {
                        showEntries(1, category.id, true, category.title);
                        return true;
                    });
                }
            });
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_drawer_all_items) {
            showEntries(1, 0, false, item.getTitle().toString());
        } else if (id == R.id.nav_drawer_bookmarks) {
            // Bookmarks are list type 2.
            showEntries(2, 0, false, item.getTitle().toString());
        } else if (id == R.id.nav_drawer_youtube) {
            // Once the list is replaced, getEntryListFragment returns null and onCreateOptionsMenu
            // inflates nothing.
            findViewById(R.id.tabs).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new YoutubeTabsFragment()).commit();
        } else if (id == R.id.nav_drawer_themes) {
            new ThemeDialogFragment().show(getSupportFragmentManager(), "themeDialog");
        } else if (id == R.id.nav_drawer_share_app) {
            ShareAppDialog dialog = new ShareAppDialog();
            Bundle args = new Bundle();
            args.putString("shareBody", getString(R.string.share_app_text));
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "shareAppDialog");
        }
        // The drawer closes for dialog items too, and returning true shows the tapped item as
        // selected.
        drawerLayout.closeDrawers();
        return true;
    }

    public EntryListFragment getEntryListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // null while the YouTube tabs fill the content or nothing does yet.
        return fragment instanceof EntryListFragment ? (EntryListFragment) fragment : null;
    }

    public void showEntries(int listType, int sourceId, boolean isCategory, String title) {
        drawerLayout.closeDrawers();
        findViewById(R.id.tabs).setVisibility(View.GONE);
        // The subtitle is always the stored query, and "" when no search runs.
        setToolbarTitle(title, AppPreferences.prefs(this).getString("search_query", ""));
        // replace discards the old list, so the new one reads is_search and search_query afresh.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, EntryListFragment.newInstance(listType, sourceId, isCategory))
                .commit();
    }

    /**
     * An empty title keeps the one shown.
     */
    public void setToolbarTitle(String title, String subtitle) {
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * The list reads is_search and search_query when it is created: it is shown again.
     */
    public void onSearchFinished() {
        EntryListFragment list = getEntryListFragment();
        // A search that ends after the activity began finishing changes nothing.
        if (list != null && !isFinishing()) {
            // An empty title keeps the list's title, while the subtitle picks up the stored query.
            showEntries(list.listType, list.sourceId, list.isCategory, "");
        }
    }

    /**
     * The entry list's menu, which EntryListFragment handles. While a search is shown, its field
     * stays open with the query; closing it shows the list without the search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so that a menu built without a list leaves no old item behind.
        searchItem = null;
        if (getEntryListFragment() == null) {
            return true;
        }
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchItem = item;
        if (AppPreferences.prefs(this).getBoolean("is_search", false)) {
            // Expanded before the listener is set, so opening the field here fires no callback.
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(AppPreferences.prefs(this).getString("search_query", ""), false);
        }
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // true lets the field expand or collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // a rebuilt menu opens the field again at once: only a field that stays closed ends the search
                toolbar.post(() -> {
                    // The check runs after the post, so a menu rebuilt in the meantime has already
                    // replaced searchItem, or set it to null when no list remains.
                    if (searchItem == null || !searchItem.isActionViewExpanded()) {
                        closeSearch();
                    }
                });
                return true;
            }
        });
        return true;
    }

    public void closeSearch() {
        EntryListFragment list = getEntryListFragment();
        // Acts only while a search is stored, so collapsing an unused field does not rebuild the
        // list.
        if (list != null && AppPreferences.prefs(this).getBoolean("is_search", false)) {
            AppPreferences.setIsSearch(this, false);
            AppPreferences.setSearchQuery(this, "");
            showEntries(list.listType, list.sourceId, list.isCategory, "");
        }
    }
}
