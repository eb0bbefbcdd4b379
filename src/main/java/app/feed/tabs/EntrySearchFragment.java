/*
 * Runs a search screen for feed entries. Submitting text in the menu's SearchView starts a
 * background WorkManager job with the query as input. Results are paged from the entry_search
 * table into the view model's searchResults and handed to a grid RecyclerView adapter. A second
 * observer on the job's tag shows or hides a progress bar. The query text is kept in searchQuery,
 * saved with instance state and resubmitted when the menu is prepared. A chosen result can be
 * copied into the entries table and opened in a details activity.
 */
package app.feed.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.room.RoomSQLiteQuery;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.recyclerview.widget.GridLayoutManager;

import feed.reader.app.MyApplication;
import feed.reader.app.service.FeedSearchWorker;
import feed.reader.app.ui.activities.EntryDetailsActivity;
import feed.reader.app.views.RecyclerEmptyErrorView;

import app.feed.reader.data.AppDataComponent;
import app.feed.core.data.dao.EntryDao;
import app.feed.core.data.dao.EntrySearchQueryFactory;
import app.feed.core.data.model.Entry;
import app.feed.core.data.model.EntryIdItem;
import app.feed.core.data.model.EntryRecord;
import app.feed.core.ui.adapter.EntryListAdapter;
import app.feed.core.util.AnalyticsAndIntents;
import app.feed.core.viewmodel.EntrySearchViewModel;
import app.feed.reader.decorations.EntrySpacingDecoration;

import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import udaku.special.app.R;

public class EntrySearchFragment extends Fragment implements EntryListAdapter.EntryListAdapterCallback {

    public SearchView searchView ;
    public RecyclerEmptyErrorView recyclerView ;
    public EntryListAdapter adapter ;
    public ProgressBar progressBar ;
    public EntrySearchViewModel viewModel ;
    /**
     * Last known query text. It is set on submit and on every focus change of the search field,
     * and is read back when the menu is prepared and when an entry is opened.
     */
    public String searchQuery ;



    @Override
    public void onActivityCreated(@Nullable Bundle state) {
        super.onActivityCreated(state);

        // The view model is scoped to this fragment, so the observers below and search() share the
        // same searchResults and clearSearch() state.
        this.viewModel = new ViewModelProvider(this).get(EntrySearchViewModel.class);

        // paged search results, read from the entry_search table
        EntryDao entryDao = this.viewModel.repository.appDatabase.entrySearchDao();
        // The query has no bound arguments, hence a count of 0. GROUP BY url keeps one row per
        // url. Ordering is by id ascending, and date_millis only breaks ties between equal ids.
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire(
                "SELECT id, feed_id, title, date, date_millis, url, thumb_url, excerpt, is_unread, is_recent_read, is_bookmarked FROM entry_search GROUP BY url ORDER BY id, date_millis DESC",
                0
        );
        EntrySearchQueryFactory dataSourceFactory = new EntrySearchQueryFactory(entryDao, roomQuery);
        // The first load asks for 60 rows (three pages of 20), and later pages are fetched when
        // the user scrolls within 20 rows of the loaded edge. With placeholders enabled, the list
        // reports the full row count and holds null for rows not yet loaded.
        PagedList.Config pagedListConfig = new PagedList.Config.Builder().setPageSize(20).setPrefetchDistance(20).setEnablePlaceholders(true).setInitialLoadSizeHint(60).build();
        // Pages are loaded on the disk executor, so database reads stay off the main thread.
        LiveData<PagedList<EntryRecord>> pagedEntries = new LivePagedListBuilder<>(dataSourceFactory, pagedListConfig).setFetchExecutor(this.viewModel.appExecutors.diskIO).build();
        MediatorLiveData<PagedList<EntryRecord>> searchResults = this.viewModel.searchResults;
        // Each new PagedList from the database is forwarded into the view model's mediator, which
        // is the LiveData the UI observes.
        searchResults.addSource(pagedEntries, searchResults::setValue);

        // The observer is bound to the view lifecycle, which exists here because onCreateView has
        // already run. The adapter it feeds was also created in onCreateView.
        this.viewModel.searchResults.observe(
                EntrySearchFragment.this.getViewLifecycleOwner(),
                this::submitEntries
        );

        // Search worker status
        this.viewModel.workManager
                .getWorkInfosByTagLiveData("tag_x_feed_search_work")
                .observe(
                EntrySearchFragment.this.getViewLifecycleOwner(),
                        this::updateSearchProgress
        );
    }
    @Override public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        // Without this flag the menu callbacks below are never called, so the SearchView would
        // never be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // inflate the menu - searchView
        inflater.inflate(R.menu.menu_entry_search, menu);
    }
    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            @Nullable Bundle savedState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself.
        View view = inflater.inflate(
                R.layout.fragment_entry_search,
                parent,
                false
        );

        // Restore search query
        if (null != savedState) {
            // A missing or null saved value comes back as "", which the check in onPrepareOptionsMenu treats as no
            // query to restore.
            this.searchQuery = savedState.getString("search_query", "");
        }

        // store view references
        this.recyclerView = view.findViewById(R.id.recycler_view_list) ;

        this.progressBar = view.findViewById(R.id.progressBar);



        // Adapter
        this.adapter = new EntryListAdapter(
                getActivity(),
                R.layout.list_item_entry_compact_tight,
                this
        );


        // Layout manager for recycler-view
        int numCols = getResources().getInteger(R.integer.num_entry_columns_compact);
        GridLayoutManager layoutManager = new GridLayoutManager(
                getActivity(),
                numCols
        );




        // Layout spacing

        Resources res = getResources();
        // This reads the same integer as the grid span count, so the decoration's column count
        // matches the layout manager.
        int numColumns = res.getInteger(R.integer.num_entry_columns_compact);

        int sidePadding = res.getDimensionPixelSize(R.dimen.entry_card_side_padding);
        int topBottomPadding = res.getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding) ;
        boolean includeEdge = true ;

        EntrySpacingDecoration spacingDecoration = new EntrySpacingDecoration(
                numColumns,
                sidePadding,
                topBottomPadding,
                includeEdge
        );



        // RecyclerView setup
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);


        return view;

    }


    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // A null item means the menu has no search entry, and the whole setup is skipped.
        MenuItem searchItem = menu.findItem(R.id.action_search) ;

        if (null != searchItem) {

            // expand the search item view
            searchItem.expandActionView();

            // actions on close
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override public boolean onMenuItemActionExpand(MenuItem item) {return true;}
                // Collapsing the search field leaves the screen through back navigation. Returning
                // false keeps the item from collapsing itself.
                @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (null != getActivity()) {
                        getActivity().onBackPressed();
                    }
                    return false;
                }
            });


            // Get SearchView from action-view
            this.searchView = (SearchView) searchItem.getActionView();


            // Text input listeners
            if (null != searchView) {

                // submit query
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        try {
                            // The query is trimmed first, so input made only of spaces becomes
                            // empty and search() returns without doing anything.
                            search(EntrySearchFragment.this, query.trim());
                        }
                        catch (Exception e) {e.printStackTrace();}
                        if (null != searchView) {searchView.clearFocus();}
                        // Returning false leaves the SearchView's own submit handling in place
                        // after the search has started.
                        return false;
                    }
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing is consumed here without searching, so a search only runs on
                        // submit.
                        return true;
                    }
                });

                // focus change
                searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {

                    // store search query in variable
                    try {
                        // The current text is captured on every focus change so onSaveInstanceState can save it.
                        EntrySearchFragment.this.searchQuery = EntrySearchFragment.this.searchView.getQuery().toString();
                    } catch (Exception e) {e.printStackTrace();}

                    // clear the old search when the search field gains focus
                    if (hasFocus) {
                        // Tapping back into the field empties the current results before a new
                        // query is typed.
                        EntrySearchFragment.this.viewModel.clearSearch();
                    }

                });

                // restore search query
                if (!TextUtils.isEmpty(this.searchQuery)) {
                    // Passing true submits the restored text, so onQueryTextSubmit runs the search
                    // again. This happens on every call of onPrepareOptionsMenu while searchQuery
                    // is non-empty.
                    searchView.setQuery(this.searchQuery, true);
                }

            }

        }

    }




    @Override
    public void onDestroy() {
        // clear the old search
        EntrySearchFragment.this.viewModel.clearSearch();
        // The search is cleared before the fragment goes away, so old results are not shown the
        // next time the screen opens.
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Save search query
        outState.putString("search_query", this.searchQuery);
    }



    /**
     * A static helper that works on the given fragment's view model. It needs onActivityCreated to
     * have run, because fragment.viewModel is dereferenced right away.
     */
    public static void search(EntrySearchFragment fragment, String query) {
        if (TextUtils.isEmpty(query)) {return;}

        // clear old content
        fragment.searchQuery = query;
        fragment.viewModel.clearSearch();
        // WorkManager is given the application context so the queued work does not hold on to the
        // fragment's activity.
        Context applicationContext = fragment.viewModel.context.getApplicationContext();

        // start the search worker for this query
        try {
            HashMap<String, Object> inputValues = new HashMap<>();
            inputValues.put("search_query", query);
            Data inputData = new Data.Builder().putAll(inputValues).build();
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(FeedSearchWorker.class);
            requestBuilder.setInputData(inputData);
            // This tag must match the one observed for worker status in onActivityCreated, or the progress bar
            // will not follow this search.
            requestBuilder.addTag("tag_x_feed_search_work");
            OneTimeWorkRequest workRequest = requestBuilder.build();
            // The unique name with REPLACE means a new search cancels and replaces any search job
            // still queued or running. At most one search job is active at a time.
            WorkManager.getInstance(applicationContext).beginUniqueWork("feed_x_search_work_name", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // log analytics
        AnalyticsAndIntents.logSearch(
                fragment.getActivity(),
                query
        );
    }

    /**
     * Paged list of search results
     * */
    public void submitEntries(PagedList<EntryRecord> entries) {
        // A null list is ignored rather than clearing what the adapter already shows.
        if (null == entries) {return;}
        if (null != adapter) {
            adapter.submitList(entries);
        }
    }
    public void updateSearchProgress(List<WorkInfo> workStatuses) {
        if (
                null == workStatuses ||
                workStatuses.isEmpty()
        ) {return;}

        // Only the first WorkInfo for the tag is checked. With REPLACE there is normally just one
        // current job, but older finished jobs with the same tag can also be in the list.
        WorkInfo workStatus = workStatuses.get(0);
        // isFinished() is true for succeeded, failed and cancelled jobs. For example, a cancelled
        // search hides the bar just as a completed one does.
        if (!workStatus.getState().isFinished()) {
            // active
            if (null != progressBar) {progressBar.setVisibility(ProgressBar.VISIBLE);}
        } else {
            // inactive
            // INVISIBLE keeps the bar's layout space, so the list does not shift when a search
            // ends.
            if (null != progressBar) {progressBar.setVisibility(ProgressBar.INVISIBLE);}
        }

    }

    /**
     * The position argument is sent under "id", and the stored entry's id under "entry_id". The
     * details activity also gets the image url, a single-layout flag and the current query.
     */
    public void openEntry(int position, Entry entry) {
        // open details view
        Context context = EntrySearchFragment.this.getActivity() ;
        // A fragment that is detached has no activity, so nothing is opened.
        if (null == context) {return;}

        // open activity, and load this entry
        try {
            Intent intent = new Intent(
                    context,
                    EntryDetailsActivity.class
            );
            intent.putExtra("id", position);
            intent.putExtra("entry_id", entry.id); // entry id
            intent.putExtra("entry_image_url", entry.imageUrl); // entry_image_url
            intent.putExtra("is_single_layout", true);
            intent.putExtra("search_query", this.searchQuery); // search_query

            // analytic
            AnalyticsAndIntents.logSelectContent(
                    context,
                    entry.title, // entry title
                    entry.url,
                    "entry"
            );

            context.startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Copies a search result into the entries table and then opens it. Any exception, such as a
     * null activity or no stored record for the url, ends the method with nothing saved or opened
     * past that point.
     */
    public void saveAndOpenEntry(EntryRecord entryRecord) {

        // save the search entry into database

        Entry entry;
        EntryIdItem entryIdItem;
        int newEntryId = 0;

        try {
            final AppDataComponent appData = ((MyApplication) this.getActivity().getApplicationContext()).getDataComponent();

            // The full record is looked up by url, because the paged row loaded no author or
            // content columns.
            EntryRecord persistedEntryRecord = appData.findSearchEntryByUrl(entryRecord.url);

            entry = new Entry(
                    persistedEntryRecord.feedId,
                    persistedEntryRecord.title,
                    persistedEntryRecord.date,
                    persistedEntryRecord.dateMillis,
                    persistedEntryRecord.author,
                    persistedEntryRecord.url,
                    persistedEntryRecord.imageUrl,
                    persistedEntryRecord.content,
                    toPlainExcerpt(persistedEntryRecord.content),
                    1, 0, 0
            );

            // delete all old entries with this url
            // save new entry with this url
            appData.deleteEntriesByUrl(
                    persistedEntryRecord.url // url received
            );
            long newEntryRowId = appData.insertEntry(entry);


            // stop if the entry was not saved
            if (newEntryRowId <= 0) {
                // A row id of zero or below is taken to mean the insert failed, and nothing is
                // opened.
                return;
            }

            // The entry is read back by url so the object passed on reflects the stored row,
            // including the id it was given.
            entry = appData.getEntryByUrl(entry.url);


            // first entry id
            entryIdItem = appData.getEntryIds().get(0) ;
            // The id passed on as the position comes from the first element of getEntryIds(). An
            // empty list throws here and is caught, and nothing is opened.
            newEntryId = entryIdItem.id ;

            // open entry details
            if (null != EntrySearchFragment.this.getActivity()) {

                // Effectively final copies are needed so the lambda can capture these values.
                Entry finalEntry = entry;
                int finalNewEntryId = newEntryId;


                // open entry in UI thread
                EntrySearchFragment.this.getActivity().runOnUiThread(
                        () -> openEntry(finalNewEntryId, finalEntry)
                );
            }

        } catch (Exception e) {}



    }

    @NonNull
    public final String toPlainExcerpt(String html) {
        try {
            final int BEGIN_INDEX = 0 ;
            final int END_INDEX = 156 ; // max plain-text excerpt chars
            final int MAX_HTML_INDEX = 2048 ;
            String plainExcerpt = "";
            if (!TextUtils.isEmpty(html)) {

                // limit the HTML that gets parsed
                String subHtml = (html.length() > MAX_HTML_INDEX) ? html.substring(BEGIN_INDEX, MAX_HTML_INDEX) : html ;

                // strip the HTML to plain text
                plainExcerpt = Jsoup.parse(subHtml, "", Parser.htmlParser()).text();

                // sub-string plain-text excerpt
                try {
                    if (plainExcerpt.length() > END_INDEX) {
                        // Text longer than 156 characters is cut to 156 and an ellipsis is added.
                        // For example, 300 characters of text become a 157-character excerpt.
                        plainExcerpt = plainExcerpt.substring(BEGIN_INDEX, END_INDEX) + "\u2026";
                    }
                } catch (Exception e) {}
            }
            return plainExcerpt;
        }
        catch (Exception e) {return "";}
    }
}
