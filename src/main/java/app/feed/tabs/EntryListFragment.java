/*
 * Shows one paged, pull-to-refresh list of feed entries and can mix native ads into it. The list
 * can be all entries, unread entries, bookmarks, one category, or the results of a search.
 * onCreateView reads the list type, source id and category flag, then builds the EntryAdapter.
 * onViewCreated wraps that adapter in a MoPubRecyclerAdapter when ads are allowed.
 * onActivityCreated picks one of twelve Room queries, builds a LiveData PagedList that loads on
 * the disk executor, and sends each list to the adapter's differ. Refresh and search run as
 * WorkManager jobs named or tagged with the source id, and their WorkInfo observers show and hide
 * the swipe spinner; shared preferences carry list mode, sort order, search state, layout type and
 * saved scroll position.
 */
package app.feed.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import feed.reader.app.MyApplication;
import feed.reader.app.service.FeedSyncWorker;
import feed.reader.app.ui.activities.EntrySearchActivity;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.views.RecyclerEmptyErrorView;

import app.feed.reader.AppConfig;
import app.feed.reader.data.AppDataComponent;
import app.feed.reader.data.AppPreferences;
import app.feed.reader.data.dao.AllEntriesAsc;
import app.feed.reader.data.dao.AllEntriesDesc;
import app.feed.reader.data.dao.BookmarkedEntriesAsc;
import app.feed.reader.data.dao.BookmarkedEntriesDesc;
import app.feed.reader.data.dao.CategoryEntriesAsc;
import app.feed.reader.data.dao.CategoryEntriesDesc;
import app.feed.reader.data.dao.CategoryUnreadEntriesAsc;
import app.feed.reader.data.dao.CategoryUnreadEntriesDesc;
import app.feed.reader.data.dao.EntryDatabase;
import app.feed.reader.data.dao.SearchBookmarkedEntries;
import app.feed.reader.data.dao.SearchEntries;
import app.feed.reader.data.dao.UnreadEntriesAsc;
import app.feed.reader.data.dao.UnreadEntriesDesc;
import app.feed.core.data.model.Entry;
import app.feed.reader.decorations.EntrySpacingDecoration;
import app.feed.reader.ui.adapters.EntryAdapter;
import app.feed.core.util.AnalyticsAndIntents;
import app.feed.core.util.AppUtils;
import app.feed.reader.viewmodel.EntryListViewModel;

import udaku.special.app.R;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens to the swipe gesture through onRefresh (registered in onCreateView) and is handed to
 * EntryAdapter as its RefreshListener.
 */
public class EntryListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, EntryAdapter.RefreshListener {

    public SwipeRefreshLayout swipeRefreshLayout;
    public EntryAdapter adapter;
    public EntryListViewModel viewModel;
    public RecyclerEmptyErrorView entryList;
    public View emptyView;
    /**
     * listType 1 is the all-items list and 2 the bookmarks list, as the branches below test.
     * sourceId is the category id when isCategory is set, and it also suffixes the work tags, the
     * unique work name and the preference keys, so each source keeps its own.
     */
    public int listType, sourceId;
    public boolean isCategory;
    /**
     * Holds the last submitted search text. It starts empty, so the first non-blank submission
     * always counts as a change. onActivityCreated reloads it from preferences, and it is saved
     * and restored with the instance state.
     */
    public String searchQuery = "";
    /**
     * Set only when onViewCreated managed to build the ad-wrapping adapter. Every ad-related
     * method checks it for null, and while it is null, adapter positions equal entry positions.
     */
    public MoPubRecyclerAdapter moPubAdapter;
    /**
     * The search work observed, of the last query submitted.
     */
    public LiveData<List<WorkInfo>> searchWorkInfos;
    /**
     * Targeting built once in onViewCreated and reused for every ad load and refresh; while null,
     * loadAds falls back to the overloads that take only the ad unit id.
     */
    public RequestParameters adRequestParameters;

    /**
     * Marking entries as read.
     */
    public static void markEntriesRead(AppDataComponent appData, SimpleSQLiteQuery query, int categoryId) {

        // Runs on the worker thread started by the confirmation dialog, because it makes blocking
        // database calls. Any exception is printed and swallowed, so the caller gets no failure
        // signal.
        try {

            // executing the query
            EntryDatabase database = appData.appDatabase.entryDatabase();
            // Room's check against running inside a suspending transaction, made before the raw
            // query is issued.
            database.__db.assertNotSuspendingTransaction();
            // Runs the caller's statement directly on the RoomDatabase; for the UPDATE built in
            // markAllAsRead this is what clears is_unread, for one category's feeds or for the
            // whole table.
            Cursor cursor = DBUtil.query(database.__db, query, false, null);
            // count takes the first column of the first row when the cursor has one, and stays 0
            // on an empty cursor.
            int count = 0;
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                // Closed in finally so the cursor is released even when reading it throws.
                cursor.close();
            }

            // getting unread entries ids, of the category alone when one is given
            List<String> entryIds = appData.getUnreadEntryIds(categoryId);

            // An empty id list never reaches setUnread.
            if (!entryIds.isEmpty()) {

                // marking the unread entries as read
                appData.setUnread(0, entryIds);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //================================================================================
    // Constructors
    //================================================================================

    public EntryListFragment() {
        // Required empty constructor
    }

    /**
     * The keys written here must match those read in onCreateView and written in
     * onSaveInstanceState; "position" holds the list type, not a scroll position.
     */
    public static EntryListFragment newInstance(int listType, int sourceId, boolean isCategory) {

        EntryListFragment f = new EntryListFragment();

        // Arguments survive recreation by the framework, which is why the values go here rather
        // than straight into fields.
        Bundle args = new Bundle();
        args.putInt("position", listType);
        args.putInt("id", sourceId);
        args.putBoolean("is_category", isCategory);
        f.setArguments(args);

        return f;
    }

    //================================================================================
    // Setters and getters
    //================================================================================

    public final int adjustPosition(int position) {

        // Maps an entry index to its slot in the ad-wrapped list, where ads take extra slots. For
        // example, with one ad at adapter slot 2, entry 5 maps to 6. With no ad adapter, or if the
        // mapping throws, the input index comes back unchanged.
        try {

            int adjustedPosition = position;

            if (moPubAdapter != null) {
                adjustedPosition = moPubAdapter.getAdjustedPosition(position);
            }

            return adjustedPosition;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return position;

    }

    /**
     * Does the reverse of adjustPosition: it turns an adapter position into an entry index and
     * reads that entry from the differ. It returns null when the lookup throws, and also for a row
     * that has not loaded yet, because placeholders are enabled. Callers must handle null.
     */
    public final Entry getEntry(int position) {

        Entry entry = null;

        try {

            int originalPosition = position;

            // A failed mapping is logged and the raw position is used as is, so the lookup still
            // runs.
            try {
                if (moPubAdapter != null) {
                    originalPosition = moPubAdapter.getOriginalPosition(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With an ad at slot 2, adapter position 6 reads entry 5 here.
            entry = adapter.differ.getItem(originalPosition);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    //================================================================================
    // Refreshing feeds and entries
    //================================================================================

    public final void refreshEntries(boolean init) {

        // The menu and the swipe both pass false, so every manual refresh also re-requests ads;
        // the first load leaves ads to the initial request made in onViewCreated.
        if (!init) {
            loadAds(false);
        }

        // viewModel is assigned in onActivityCreated, so a call made before that does nothing.
        if (viewModel != null) {
            // On the first load, only the non-category all-items list (listType 1) may refresh by
            // itself; every other list type and every category list waits for a manual refresh.
            if (init) {
                // on the first load of the all items list, refresh only when not refreshed yet
                if (1 == listType && !isCategory) {
                    // Defaults to true, so a failure reading preferences skips the automatic
                    // refresh instead of starting one.
                    boolean refreshed = true;
                    try {
                        // The key is per source, e.g. "is_category_refreshed_0" for sourceId 0;
                        // when the key is absent the default false applies, so the list refreshes
                        // on that first load.
                        refreshed = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("is_category_refreshed_" + sourceId, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!refreshed) {
                        viewModel.refreshFeeds(sourceId, isCategory);
                    }
                }
            } else {
                // manual refresh
                viewModel.refreshFeeds(sourceId, isCategory);
            }
        }

    }

    //================================================================================
    // User interaction listeners
    //================================================================================

    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            this::onPreferenceChanged;

    /**
     * Reached through the preferenceListener field, so onAttach and onDetach pass the same
     * listener object to AppPreferences.
     */
    public void onPreferenceChanged(SharedPreferences prefs, String key) {

        // Keys this fragment reacts to; a new key needs an entry here and a case in the switch
        // below.
        String[] preferencesToListen = new String[]{
                "toolbar_clicked"
        };

        // check if this preference change should be handled
        if (!isAdded() || isHidden() || isRemoving() || Arrays.asList(preferencesToListen).indexOf(key) == -1) {
            // Changes are ignored while the fragment is not added, is hidden or is being removed.
            // A null key also returns here, because indexOf finds no null in this list.
            return;
        }

        // Only the notification matters: the stored value of toolbar_clicked is never read.
        switch (key) {

            case "toolbar_clicked": {
                if (entryList != null) {
                    // Scrolls the list back to the top.
                    entryList.smoothScrollToPosition(0);
                }
                break;
            }

        }

    }

    /**
     * Must run on the UI thread, which is why markAllAsRead posts it with runOnUiThread. On
     * confirm, the update runs on a new thread; cancel just closes the dialog.
     */
    public void showMarkAllDialog(String title, final AppDataComponent appData, final SimpleSQLiteQuery query) {

        // Built on the host activity, which markAllAsRead checked for null before posting this
        // call.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // The message format takes the label of the mark-all action as its argument.
        builder.setMessage(getResources().getString(R.string.message_mark_all_as_read_question,
                getString(R.string.action_mark_all_as_read)));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Thread thread = new Thread(() -> {
                // Category lists clear only the unread ids of their own category; every other list
                // passes 0.
                markEntriesRead(appData, query, isCategory ? sourceId : 0);
            });
            thread.start();
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();

    }

    /**
     * Runs on the worker thread started from the menu, since the category lookup and the unread
     * counts read the database. It returns early when detached, and any error is printed and
     * dropped.
     */
    public void markAllAsRead() {

        try {

            if (getActivity() == null) {
                return;
            }

            SimpleSQLiteQuery query;

            // Casts the application context to MyApplication; if that fails, the catch below
            // absorbs the exception.
            final AppDataComponent appData = ((MyApplication) getActivity().getApplicationContext()).getDataComponent();
            // The app title is the fallback for list types other than 1 and 2.
            String title = AppConfig.getAppTitle();
            int entriesCount = 0;

            if (isCategory) {

                // Category lists use their own category title and the unread count of that
                // category only.
                title = appData.getCategory(sourceId).title;
                entriesCount = appData.getCategoryUnreadEntriesCount(sourceId);
                // Clears is_unread on every entry whose feed belongs to the category, which is
                // bound as the single parameter.
                String sql = "UPDATE entries SET is_unread = 0" + " WHERE feed_id IN (SELECT id FROM feed WHERE category_id = ?)";
                query = new SimpleSQLiteQuery(sql, new Object[]{sourceId});

            } else {

                if (1 == listType) {
                    title = getString(R.string.nav_drawer_all_items);
                } else if (2 == listType) {
                    title = getString(R.string.nav_drawer_bookmarks);
                }

                // Non-category lists, bookmarks included, use the global unread count.
                entriesCount = appData.getUnreadEntriesCount();

                // For every non-category list, the statement covers every row of entries.
                query = new SimpleSQLiteQuery("UPDATE entries SET is_unread = 0");

            }

            // A count of 0 ends the call without showing any dialog.
            if (entriesCount > 0) {
                final String finalTitle = title;
                // Checked again because the fragment may have detached while the counts were being
                // read.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showMarkAllDialog(finalTitle, appData, query);
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //================================================================================
    // Event listeners
    //================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // retrieving the entries list type
        FragmentActivity activity = getActivity();

        // A list mode of "all_entries" lists read and unread entries; any other value, including a
        // missing one, falls to the unread-only branches further down.
        boolean allEntries = "all_entries"
                .equals(AppPreferences.getEntriesListMode(activity));
        // oldestFirst switches every non-search query to ascending dates.
        boolean oldestFirst = AppPreferences.isOldestFirst(activity);

        // Bookmarks change the query only in search and all-entries modes; in unread mode listType
        // 2 gets the same unread query as any other list.
        boolean isBookmarked = (2 == listType);

        // initializing the entry list view model
        viewModel = new ViewModelProvider(this)
                .get(EntryListViewModel.class);

        boolean isSearch = false;
        try {
            // is_search and search_query are persisted by onQueryTextSubmit, and while both are
            // set this fragment lists search results instead of its normal list. Each read has its
            // own try, so one failure keeps only that value at its default.
            isSearch = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_search", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String searchQuery = "";
        try {
            searchQuery = PreferenceManager.getDefaultSharedPreferences(activity).getString("search_query", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // choosing the entries query
        EntryDatabase database = viewModel.appData.appDatabase.entryDatabase();
        RoomSQLiteQuery statement;
        DataSource.Factory<Integer, Entry> factory;

        // Exactly one of twelve query and factory pairs is chosen: 2 search pairs (bookmarked or
        // not), 6 all-entries pairs (bookmarks, category or everything, times two orders) and 4
        // unread pairs (category or not, times two orders). Search takes priority over list mode
        // and is always newest first. Every query groups by url, so rows sharing a link appear
        // once.
        if (isSearch && !TextUtils.isEmpty(searchQuery)) {
            if (isBookmarked) {
                // Full-text match on entries_fts joined by docid, limited to bookmarked rows. The
                // single parameter is bound to the stored query text, so FTS MATCH syntax in that
                // text takes effect.
                statement = RoomSQLiteQuery.acquire("SELECT entries.id, entries.feed_id, entries.title, entries.date, entries.date_millis, entries.url, entries.thumb_url, entries.excerpt, entries.is_unread, entries.is_recent_read, entries.is_bookmarked FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH ? AND (entries.is_bookmarked = 1) GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id",
                        1);
                if (searchQuery == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, searchQuery);
                }
                // Each factory receives the statement it must page over, so statement and factory
                // are chosen together in each branch.
                factory = new SearchBookmarkedEntries(database, statement);
            } else {
                statement = RoomSQLiteQuery.acquire("SELECT entries.id, entries.feed_id, entries.title, entries.date, entries.date_millis, entries.url, entries.thumb_url, entries.excerpt, entries.is_unread, entries.is_recent_read, entries.is_bookmarked FROM entries JOIN entries_fts ON (entries.id = entries_fts.docid) WHERE entries_fts MATCH ? GROUP BY entries.url ORDER BY entries.date_millis DESC, entries.id",
                        1);
                if (searchQuery == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, searchQuery);
                }
                factory = new SearchEntries(database, statement);
            }
        } else if (allEntries) {
            if (oldestFirst) {
                if (isBookmarked) {
                    // Ascending order sorts by date_millis, then by id descending within the same
                    // timestamp.
                    statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis, id DESC",
                            0);
                    factory = new BookmarkedEntriesAsc(database, statement);
                } else if (isCategory) {
                    statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis, id DESC",
                            1);
                    // sourceId is bound as the category id of the IN subquery.
                    statement.bindLong(1, sourceId);
                    factory = new CategoryEntriesAsc(database, statement);
                } else {
                    statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries GROUP BY url ORDER BY date_millis, id DESC",
                            0);
                    factory = new AllEntriesAsc(database, statement);
                }
            } else if (isBookmarked) {
                statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_bookmarked = 1 GROUP BY url ORDER BY date_millis DESC, id",
                        0);
                factory = new BookmarkedEntriesDesc(database, statement);
            } else if (isCategory) {
                statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis DESC, id",
                        1);
                statement.bindLong(1, sourceId);
                factory = new CategoryEntriesDesc(database, statement);
            } else {
                // Descending order mirrors the ascending one: newest date_millis first, then by
                // ascending id within the same timestamp.
                statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries GROUP BY url ORDER BY date_millis DESC, id",
                        0);
                factory = new AllEntriesDesc(database, statement);
            }
        } else if (oldestFirst) {
            if (isCategory) {
                statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis, id DESC",
                        1);
                statement.bindLong(1, sourceId);
                factory = new CategoryUnreadEntriesAsc(database, statement);
            } else {
                // Unread mode keeps rows that are still unread or flagged is_recent_read, with no
                // bookmark filter.
                statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis, id DESC",
                        0);
                factory = new UnreadEntriesAsc(database, statement);
            }
        } else if (isCategory) {
            statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE (is_unread = 1 OR is_recent_read = 1) AND feed_id IN (SELECT id FROM feed WHERE category_id = ?) GROUP BY url ORDER BY date_millis DESC, id",
                    1);
            statement.bindLong(1, sourceId);
            factory = new CategoryUnreadEntriesDesc(database, statement);
        } else {
            statement = RoomSQLiteQuery.acquire("SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entries WHERE is_unread = 1 OR is_recent_read = 1 GROUP BY url ORDER BY date_millis DESC, id",
                    0);
            // The unread newest-first query for all feeds is the fallback when no other branch
            // matches.
            factory = new UnreadEntriesDesc(database, statement);
        }

        // building the paged entries list
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setPrefetchDistance(20)
                .setEnablePlaceholders(true)
                .setInitialLoadSizeHint(60)
                .build();
        // Pages hold 20 rows and the first load asks for 60, i.e. three pages. The next page loads
        // once the list is within 20 rows of its edge. Placeholders give the list its full size up
        // front, so rows that have not loaded yet are null. Pages are fetched on the disk IO
        // executor, off the main thread.
        LiveData<PagedList<Entry>> liveData = new LivePagedListBuilder<>(factory, config)
                .setFetchExecutor(viewModel.appExecutors.diskIO)
                .build();
        MediatorLiveData<PagedList<Entry>> entries = viewModel.entries;
        // The view model's MediatorLiveData forwards each new PagedList from this source, so the
        // observer below gets the lists of whichever query was chosen here.
        entries.addSource(liveData, entries::setValue);

        // The local searchQuery shadows the field, so the stored query is read again and copied
        // into the field. This replaces any value restored in onCreateView, and it is the value
        // onQueryTextSubmit compares against.
        searchQuery = "";
        try {
            searchQuery = PreferenceManager.getDefaultSharedPreferences(activity).getString("search_query", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.searchQuery = searchQuery;

        // initializing the entries items observer
        viewModel.entries.observe(getViewLifecycleOwner(), this::onEntriesChanged);

        // initializing the feeds refresh work observer
        String tag = "tag_feed_refresh_work" + sourceId;
        // Both observers are tied to the view lifecycle and stop with the view. The refresh work
        // is matched only through this per-source tag string.
        viewModel.workManager.getWorkInfosByTagLiveData(tag).observe(getViewLifecycleOwner(), this::onRefreshWorkChanged);

        // Runs last, so the refresh-work observer is already attached when an initial refresh is
        // started.
        refreshEntries(true);

    }

    /**
     * Request code 101 is the only result handled here. When remote config turns off the
     * single-entry detail layout, the list scrolls back to the stored entry one second later, on
     * the main thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 101
                && !FirebaseRemoteConfig.getInstance().getBoolean("show_single_entry_detail_layout")) {

            new Handler().postDelayed(() -> {
                // The stored position passes through adjustPosition, so ad slots are counted
                // before scrolling.
                if (AppConfig.shouldRestorePosition()) {
                    // scroll to the correct position
                    scrollToPosition(adjustPosition(AppPreferences.getEntryPosition(getActivity(), sourceId)));
                    // Reset to 0 so a later return does not jump back to the same entry.
                    AppPreferences.setEntryPosition(getActivity(), sourceId, 0);
                }
            }, TimeUnit.SECONDS.toMillis(1));

        }

    }

    /**
     * Driven by the search-work observer, and only the first WorkInfo for the tag is read.
     * Enqueued, running or blocked work shows the spinner after 150 ms if it is not already
     * showing. Succeeded, failed or cancelled work stops the spinner and, 500 ms later, tells
     * MainActivity the search ended.
     */
    public void onSearchResults(List<WorkInfo> workInfoList) {

        if (workInfoList != null && !workInfoList.isEmpty()) {

            // Only the first WorkInfo decides the state.
            WorkInfo workInfo = workInfoList.get(0);

            if (!workInfo.getState().isFinished()) {

                if (swipeRefreshLayout != null) {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        // Posted instead of set at once; the runnable checks the field again when
                        // it runs.
                        swipeRefreshLayout.postOnAnimationDelayed(() -> {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(true);
                            }
                        }, 150);
                    }
                }

            } else {

                // Stops the spinner on any finished state, whether the work succeeded or not.
                stopRefreshing();

                if(getActivity() != null) {
                    // Casts the host to MainActivity; any other host activity makes this throw
                    // ClassCastException.
                    MainActivity mainActivity = (MainActivity)getActivity();
                    new Handler().postDelayed(mainActivity::onSearchFinished, TimeUnit.MILLISECONDS.toMillis(500));
                }


            }

        }

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // register shared preferences listener
        AppPreferences.registerListener(context, preferenceListener);

    }

    /**
     * Observer for the paged entries. A null list is ignored, and each non-null list replaces the
     * previous one in the adapter's differ.
     */
    public void onEntriesChanged(PagedList<Entry> entries) {
        if (entries == null) {
            return;
        }
        if (adapter != null) {
            // The adapter is created in onCreateView, before onActivityCreated registers this
            // observer, so it is normally set by the time lists arrive.
            adapter.differ.submitList(entries);
        }
    }

    /**
     * Uses the same spinner handling as onSearchResults, but for refresh work.
     */
    public void onRefreshWorkChanged(List<WorkInfo> workInfoList) {

        if (workInfoList != null && !workInfoList.isEmpty()) {

            // As with search, only the first WorkInfo for the tag is read.
            WorkInfo workInfo = workInfoList.get(0);

            if (!workInfo.getState().isFinished()) {

                if (swipeRefreshLayout != null) {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.postOnAnimationDelayed(() -> {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(true);
                            }
                        }, 150);
                    }
                }

            } else {

                // The source is recorded as refreshed on any finished state, including failure or
                // cancellation, since only isFinished is tested.
                AppPreferences.setCategoryRefreshed(getActivity(), sourceId, true);

                // Stopped after the flag is written, so the record is saved even if stopping the
                // spinner does nothing.
                stopRefreshing();

            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // setHasOptionsMenu below is what makes the framework call onPrepareOptionsMenu and
        // onOptionsItemSelected for this fragment.
        super.onCreate(savedInstanceState);

        // menu fragment
        setHasOptionsMenu(true);

    }

    /**
     * firstTime true makes the first request, from onViewCreated; false re-requests ads on a
     * manual refresh. Without an ad adapter nothing happens, and errors are printed and ignored.
     */
    public final void loadAds(boolean firstTime) {

        try {

            if (moPubAdapter != null) {

                String adUnitId = AppConfig.getNativeAdUnitId();
                // The "layout_type_double" layout uses its own ad unit id from remote config;
                // other layouts use AppConfig's id.
                if ("layout_type_double".equals(AppPreferences.getLayoutType(getActivity()))) {
                    // trim() treats a config value made only of spaces as blank, and a blank value
                    // falls back to a fixed literal id.
                    adUnitId = FirebaseRemoteConfig.getInstance().getString("mopub_native_id_entry_list_tiny");
                    if (TextUtils.isEmpty(adUnitId.trim())) {
                        adUnitId = "YOUR_MOPUB_NATIVE_AD_UNIT_ID";
                    }
                }

                // The first call loads ads, later calls refresh them; both take the same id and
                // the same optional targeting.
                if (firstTime) {
                    // new request
                    if (adRequestParameters != null) {
                        moPubAdapter.loadAds(adUnitId, adRequestParameters);
                    } else {
                        moPubAdapter.loadAds(adUnitId);
                    }
                } else {
                    // re-request
                    if (adRequestParameters != null) {
                        moPubAdapter.refreshAds(adUnitId, adRequestParameters);
                    } else {
                        moPubAdapter.refreshAds(adUnitId);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //================================================================================
    // Life cycle
    //================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // restore the state
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, and only saved state restores
            // searchQuery; a new instance keeps the empty default until onActivityCreated reads
            // preferences.
            listType = savedInstanceState.getInt("position");
            sourceId = savedInstanceState.getInt("id");
            isCategory = savedInstanceState.getBoolean("is_category");
            searchQuery = savedInstanceState.getString("search_query");
        } else if (getArguments() != null) {
            listType = getArguments().getInt("position");
            sourceId = getArguments().getInt("id");
            isCategory = getArguments().getBoolean("is_category");
        }

        // inflating the main view
        View view = inflater.inflate(R.layout.fragment_entry_list, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        entryList = view.findViewById(R.id.entry_list);
        emptyView = view.findViewById(R.id.empty_view);

        // setting the swipe refresh colors
        if (swipeRefreshLayout != null) {
            // The true/false flag selects the spinner colors first and the spinner background
            // second.
            swipeRefreshLayout.setColorSchemeResources(AppUtils.getSwipeRefreshColor(getActivity(), true));
            swipeRefreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.getSwipeRefreshColor(getActivity(), false));
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        // preparing the single entry layout
        int entryLayout;

        // The layout preference picks the row layout, and an unknown or missing value falls to the
        // large layout. setupRecyclerView and onViewCreated test the same strings, so a new layout
        // type needs a case in all three places.
        String layoutType = AppPreferences.getLayoutType(getActivity());
        if ("layout_type_list".equals(layoutType)) {
            entryLayout = R.layout.list_item_entry_compact;
        } else if ("layout_type_double".equals(layoutType)) {
            entryLayout = R.layout.list_item_entry_compact_media;
        } else {
            entryLayout = R.layout.list_item_entry_large;
        }

        // initializing the entry list adapter
        adapter = new EntryAdapter(getActivity(), entryLayout, this);

        // From here on the adapter exists; onViewCreated wraps it for ads before onActivityCreated
        // starts sending lists to it.
        return view;
    }

    /**
     * Hides the spinner 250 ms later, on the view's animation timing. Since showing waits only 150
     * ms, a show posted before this stop is overridden by it.
     */
    public final void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.postOnAnimationDelayed(() -> {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 250);
        }
    }

    /**
     * Takes an adapter position that counts ads; callers convert entry indexes with adjustPosition
     * first.
     */
    public final void scrollToPosition(int position) {
        if (entryList != null) {
            entryList.smoothScrollToPosition(position);
        }
    }

    /**
     * Destroys the ad adapter and unregisters the same listener object that onAttach registered.
     */
    @Override
    public void onDetach() {

        // destroying the MoPub adapter
        if (moPubAdapter != null) {
            moPubAdapter.destroy();
        }

        // unregister shared preferences listener
        AppPreferences.unregisterListener(getActivity(), preferenceListener);

        super.onDetach();
    }

    /**
     * Called once from onViewCreated, with either the ad-wrapped adapter or the plain one. The
     * same column count feeds the grid and the spacing decoration, so items and margins agree.
     * Calling it again would add a second decoration, since addItemDecoration appends.
     */
    public final void setupRecyclerView(RecyclerView.Adapter entriesAdapter) {

        // getting the max number of columns
        Resources resources = getResources();

        int layoutColumns;

        String layoutType = AppPreferences.getLayoutType(getActivity());
        if ("layout_type_list".equals(layoutType)) {
            // Column counts come from integer resources, so they can differ by screen
            // configuration.
            layoutColumns = resources.getInteger(R.integer.num_entry_columns_compact);
        } else if ("layout_type_double".equals(layoutType)) {
            layoutColumns = resources.getInteger(R.integer.num_entry_columns_compact_media);
        } else {
            layoutColumns = resources.getInteger(R.integer.num_entry_columns_large);
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getActivity(),
                layoutColumns);

        // getting the max number of columns
        int maxColumns;

        // Repeats the same lookup, so maxColumns always equals layoutColumns.
        layoutType = AppPreferences.getLayoutType(getActivity());
        if ("layout_type_list".equals(layoutType)) {
            maxColumns = resources.getInteger(R.integer.num_entry_columns_compact);
        } else if ("layout_type_double".equals(layoutType)) {
            maxColumns = resources.getInteger(R.integer.num_entry_columns_compact_media);
        } else {
            maxColumns = resources.getInteger(R.integer.num_entry_columns_large);
        }

        // decorate recyclerview with margins
        EntrySpacingDecoration itemDecoration = new EntrySpacingDecoration(
                maxColumns,
                resources.getDimensionPixelSize(R.dimen.entry_card_side_padding),
                resources.getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding),
                true);

        // configuring the entries list view
        entryList.setLayoutManager(gridLayoutManager);
        // The decoration receives the column count, the side padding and the top-bottom padding in
        // pixels.
        entryList.addItemDecoration(itemDecoration);
        entryList.setItemAnimator(new DefaultItemAnimator());
        entryList.setAdapter(entriesAdapter);
        // The list shows emptyView when there are no rows.
        entryList.setEmptyView(emptyView);

    }

    //================================================================================
    // Menu implementation
    //================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three handled items and false for any other, so other handlers can
        // take that item.
        switch (item.getItemId()) {
            case R.id.action_mark_all_as_read: {
                // show a dialog to confirm whether the user really wants to clear entries
                Thread thread = new Thread(this::markAllAsRead);
                // markAllAsRead reads the database, so it runs on a new thread and posts its
                // confirmation dialog back to the UI thread itself.
                thread.start();
                return true;
            }
            case R.id.action_search: {
                try {
                    if (getActivity() == null) {
                        // Reports the item as unhandled when the fragment is detached.
                        return false;
                    }
                    Intent i = new Intent();
                    i.setClass(getActivity(), EntrySearchActivity.class);
                    // Opens the search screen without a transition animation.
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getActivity().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case R.id.menu_refresh: {
                // refreshing feeds and entries
                refreshEntries(false);
                // Same manual path as the swipe gesture, ad refresh included.
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Hides any spinner still showing when the fragment pauses; the observers show it again on
        // the next unfinished update they receive.
        stopRefreshing();

    }

    /**
     * Runs every time the menu is prepared, including after the invalidateOptionsMenu below, and
     * each time installs a new query listener on the search action view.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // search action buttons
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Trimmed first, so "  news " and "news" count as the same query.
                        query = query.trim();

                        // Resubmitting the current query starts no work; only the menu is
                        // invalidated.
                        if (!searchQuery.equals(query)) {

                            // The field is updated before anything else reads it, so the saved
                            // state and the work input carry the new text.
                            searchQuery = query;

                            // save search query to preference
                            AppPreferences.setIsSearch(getActivity(), true);
                            // Persisting is_search and the query makes onActivityCreated build the
                            // search query the next time it runs.
                            AppPreferences.setSearchQuery(getActivity(), searchQuery);
                            if (getActivity() != null) {
                                ((MainActivity)getActivity()).setToolbarTitle("", searchQuery);
                            }

                            if (viewModel != null) {

                                Observer<List<WorkInfo>> searchResultsObserver = workInfoList ->
                                        onSearchResults(workInfoList);

                                // Observed with the fragment, not its view, as owner. The
                                // observer of an earlier query is removed first.
                                if (searchWorkInfos != null) {
                                    searchWorkInfos.removeObservers(EntryListFragment.this);
                                }
                                // The tag includes sourceId and matches the tag added to the
                                // request below, so only this source's searches are observed.
                                searchWorkInfos = viewModel.workManager.getWorkInfosByTagLiveData("tag_feed_search_work" + sourceId);
                                searchWorkInfos.observe(EntryListFragment.this, searchResultsObserver);

                                // starting the search work
                                Context applicationContext = viewModel.getApplication().getApplicationContext();
                                try {
                                    // FeedSyncWorker receives the source id, the search flag and
                                    // the trimmed query as input data.
                                    Data inputData = new Data.Builder()
                                            .putInt("id", sourceId)
                                            .putBoolean("is_search", true)
                                            .putString("search_query", searchQuery)
                                            .build();
                                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FeedSyncWorker.class)
                                            .setInputData(inputData)
                                            .addTag("tag_feed_search_work" + sourceId)
                                            .build();
                                    // The work is unique per source with REPLACE, so a new
                                    // submission cancels a pending or running search of the same
                                    // source and enqueues this one.
                                    WorkManager.getInstance(applicationContext)
                                            .beginUniqueWork("feed_search_work_name" + sourceId, ExistingWorkPolicy.REPLACE, request)
                                            .enqueue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                AnalyticsAndIntents.logSearch(getActivity(), searchQuery);

                            }
                        }

                        if (getActivity() != null) {
                            // Triggers onPrepareOptionsMenu again, which installs a new listener.
                            getActivity().invalidateOptionsMenu();
                        }

                        // Returning false lets the SearchView perform its default submit action.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing alone does nothing; only a submission starts a search.
                        return false;
                    }
                });
            }
        }

    }

    //================================================================================
    // Saving instance state
    //================================================================================

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save the state
        outState.putInt("position", listType);
        // Uses the same keys as newInstance plus search_query, which only the saved-state branch
        // of onCreateView reads back.
        outState.putInt("id", sourceId);
        outState.putBoolean("is_category", isCategory);
        outState.putString("search_query", searchQuery);
    }

    //================================================================================
    // View lifecycle
    //================================================================================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs after onCreateView and before onActivityCreated, so the adapter is wrapped before
        // any entries arrive. Ads are shown unless this is a category list and remote config turns
        // off natives for categories.
        boolean showAds = true;

        // A category list without the remote config flag skips ads entirely and uses the plain
        // adapter.
        if (isCategory && !FirebaseRemoteConfig.getInstance().getBoolean("show_natives_in_entry_list_categories")) {
            showAds = false;
        }

        // MoPub adapter
        if (showAds) {

            FragmentActivity activity = getActivity();

            try {

                // Set of desired assets for targeting
                EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                        RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

                // Location is left unset and the keywords empty, so only the set of desired assets
                // shapes the request.
                adRequestParameters = new RequestParameters.Builder()
                        .location(null) // sharing the user's location with the ad server is optional
                        .keywords("") // provide one or more keywords. Separate them with commas.
                        .desiredAssets(desiredAssets)
                        .build();

                // Wraps the entry adapter, and MoPubServerPositioning lets the ad server choose
                // the ad slots. That is why positions must pass through adjustPosition and
                // getEntry.
                moPubAdapter = new MoPubRecyclerAdapter(activity, adapter,
                        new MoPubNativeAdPositioning.MoPubServerPositioning());


                // Define how to display the Facebook native ads
                int fbLayout;

                String layoutType = AppPreferences.getLayoutType(getActivity());
                if ("layout_type_double".equals(layoutType)) {
                    // Every renderer picks its layout with the same layout-type test, so
                    // "layout_type_double" gets the media variants throughout.
                    fbLayout = R.layout.native_ad_list_item_facebook_media;
                } else {
                    fbLayout = R.layout.native_ad_list_item_facebook;
                }

                // Facebook ad renderer
                FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(
                        new FacebookAdRenderer.FacebookViewBinder.Builder(fbLayout)
                                .textId(R.id.native_ad_body)
                                .mediaViewId(R.id.native_ad_media)
                                .adIconViewId(R.id.native_ad_icon)
                                .adChoicesRelativeLayoutId(R.id.ad_choices_container)
                                .advertiserNameId(R.id.native_ad_title)
                                .callToActionId(R.id.native_ad_call_to_action)
                                .build());

                // Define how to display the Google native ads
                int admobLayout;

                if ("layout_type_double".equals(layoutType)) {
                    admobLayout = R.layout.native_ad_list_item_admob_media;
                } else {
                    admobLayout = R.layout.native_ad_list_item_admob;
                }

                // Google ad renderer
                GooglePlayServicesAdRenderer googlePlayServicesAdRenderer = new GooglePlayServicesAdRenderer(
                        new MediaViewBinder.Builder(admobLayout)
                                .mediaLayoutId(R.id.native_media_layout)
                                .iconImageId(R.id.native_icon_image)
                                .titleId(R.id.native_title)
                                .textId(R.id.native_text)
                                .callToActionId(R.id.native_cta)
                                .build());

                // Define how to display the MoPub video ads
                int mopubVideoLayout;

                if ("layout_type_double".equals(layoutType)) {
                    mopubVideoLayout = R.layout.native_ad_video_list_mopub_media;
                } else {
                    mopubVideoLayout = R.layout.native_ad_video_list_mopub;
                }

                // MoPub video ad renderer
                MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(
                        new MediaViewBinder.Builder(mopubVideoLayout)
                                .titleId(R.id.native_title)
                                .textId(R.id.native_text)
                                .mediaLayoutId(R.id.native_media_layout)
                                .iconImageId(R.id.native_icon_image)
                                .callToActionId(R.id.native_cta)
                                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                .build());

                // Define how to display the MoPub static ads
                int mopubStaticLayout;

                if ("layout_type_double".equals(layoutType)) {
                    mopubStaticLayout = R.layout.native_ad_static_list_mopub_media;
                } else {
                    mopubStaticLayout = R.layout.native_ad_static_list_mopub;
                }

                // MoPub static ad renderer
                MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
                        new ViewBinder.Builder(mopubStaticLayout)
                                .titleId(R.id.native_title)
                                .textId(R.id.native_text)
                                .mainImageId(R.id.native_main_image)
                                .iconImageId(R.id.native_icon_image)
                                .callToActionId(R.id.native_cta)
                                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                .build());

                // Register the AdRenderers with the RecyclerAdapter
                moPubAdapter.registerAdRenderer(facebookAdRenderer);
                // Four renderers are registered; the ad adapter renders each ad with a registered
                // renderer that supports its type.
                moPubAdapter.registerAdRenderer(googlePlayServicesAdRenderer);
                moPubAdapter.registerAdRenderer(moPubVideoNativeAdRenderer);
                moPubAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);

                // The list is attached to the ad adapter before the first ad request.
                setupRecyclerView(moPubAdapter);

                // Makes the first ad request; later requests go through refreshEntries as
                // refreshes.
                loadAds(true);

            } catch (Exception e) {
                // Any failure while building the ad adapter falls back to the plain entry adapter.
                setupRecyclerView(adapter);
            }
        } else {
            setupRecyclerView(adapter);
        }

    }

    //================================================================================
    // Swipe refresh listener
    //================================================================================

    @Override
    public void onRefresh() {
        // The swipe gesture takes the same manual refresh path as the menu item, ad refresh
        // included.
        refreshEntries(false);
    }
}
