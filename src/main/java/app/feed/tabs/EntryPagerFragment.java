/*
 * Pages through the detail view of a list of entries, with one EntryDetailFragment per entry id.
 * onCreateView takes the list settings and the starting entry from saved state or from the
 * launching intent, and it builds the adapter. onActivityCreated then starts LoadEntryIdsTask.
 * That task queries the entry database off the main thread and, when it returns, fills the
 * adapter's id array, picks the starting page and attaches the adapter to the ViewPager. The
 * entryId field tracks the current page and is updated by page selection and by
 * moveToAdjacentEntry. Each position change reaches the host activity, the view model and the
 * saved per-source position through onEntryPositionChanged.
 */
package app.feed.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import feed.reader.app.MyApplication;
import timber.log.Timber;
import feed.reader.app.ui.activities.EntryDetailsActivity;

import app.feed.reader.data.AppDataComponent;
import app.feed.reader.data.AppPreferences;
import app.feed.reader.data.dao.EntryDatabase;
import app.feed.reader.viewmodel.EntryListViewModel;

import udaku.special.app.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Fragment for showing the list of entries inside the EntryDetailsActivity in ViewPager form
 */
public class EntryPagerFragment extends Fragment
        implements ViewPager.OnPageChangeListener {

    /**
     * Feed or category id passed to the category queries and used as the key for the saved entry
     * position. It defaults to 1 when the intent or saved state lacks it.
     */
    public int sourceId;
    /**
     * Stored under the "position" key. Only the value 2 changes the queries, where it selects
     * starred entries. It defaults to 1.
     */
    public int listType;
    /**
     * Id of the entry on the current page. 0 means none is chosen yet, in which case the load task
     * takes the first loaded id.
     */
    public int entryId;
    /**
     * When true and no search is set, the queries are limited to sourceId, except the starred
     * queries in all-entries mode.
     */
    public boolean isCategory;
    /**
     * Empty means no search. Non-empty makes the load task run a search query instead of a list
     * query.
     */
    public String searchQuery = "";

    /**
     * Created in onCreateView, but attached to the ViewPager only after the ids have loaded.
     */
    public EntryPagerAdapter pagerAdapter;
    /**
     * Set in onActivityCreated, and told the id of the entry currently shown.
     */
    public EntryListViewModel viewModel;

    /**
     * Points at onEntryPositionChanged once onCreateView has run. It is called both by the load
     * task and by onPageSelected.
     */
    public PositionListener positionListener;

    /**
     * Set in onCreateView and used here for the font size refresh. Other methods look the pager up
     * again from the view.
     */
    public ViewPager viewPager;

    // used for refreshing the pages when the detail font size changes
    public final SharedPreferences.OnSharedPreferenceChangeListener prefListener = this::onPreferenceChanged;

    /**
     * Only the font size key triggers a refresh. Because getItemPosition() returns POSITION_NONE,
     * notifyDataSetChanged recreates every page, so each page picks up the new size.
     */
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both the membership check and the key check below accept only the font size key.
        final String[] preferencesToListen = { "entry_detail_font_size" };
        if (isAdded() && !isHidden() && !isRemoving() && Arrays.asList(preferencesToListen).indexOf(key) != -1) {
            if ("entry_detail_font_size".equals(key)) {
                if (viewPager != null && pagerAdapter != null) {
                    viewPager.invalidate();
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * entryIds is filled in later by LoadEntryIdsTask. Until then getCount() reports 0 pages.
     */
    public static class EntryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Written into each page's arguments under "id".
         */
        public int sourceId;
        /**
         * Ids in the order the query returned them, so page i shows entryIds[i]. The load task
         * assigns them before the adapter is set on the pager.
         */
        public int[] entryIds;

        public EntryPagerAdapter(FragmentManager fm, int sourceId) {
            // With this behavior only the visible page reaches RESUMED, and its neighbours stop at
            // STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.sourceId = sourceId;
        }

        @Override
        public Fragment getItem(int position) {
            // Without ids there are no arguments to give, so a bare detail fragment is returned.
            // getCount() is 0 in that case.
            if (entryIds == null || entryIds.length <= 0) {
                return new EntryDetailFragment();
            }
            Fragment fragment = new EntryDetailFragment();
            Bundle args = new Bundle();
            // Each page gets the source id and its own entry id. For example, position 2 of ids
            // {40, 37, 12} gets entry_id 12.
            args.putInt("id", sourceId);
            args.putInt("entry_id", entryIds[position]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return entryIds == null ? 0 : entryIds.length;
        }

    }


    /**
     * Finds and returns the index of the Entry with the given id
     */
    public final int indexOfEntryId(int id) {
        // Returns -1 when the adapter or its ids are not ready yet, or when the id is absent. The
        // linear scan returns the first match, so id 37 in {40, 37, 12} gives 1.
        int index = -1;

        if (pagerAdapter == null)
            return index;

        int[] entryIds = pagerAdapter.entryIds;

        if (entryIds == null || entryIds.length <= 0)
            return index;

        for (int i = 0; i < entryIds.length; i++) {
            if (entryIds[i] == id) {
                return i;
            }
        }

        return index;
    }

    /**
     * The WeakReference lets a destroyed fragment be collected while the task runs, so every step
     * checks that the fragment is still there and added.
     */
    public static class LoadEntryIdsTask extends AsyncTask<Bundle, Void, int[]> {

        public WeakReference<EntryPagerFragment> fragmentRef;

        public LoadEntryIdsTask(EntryPagerFragment entryPagerFragment) {
            // host Fragment
            this.fragmentRef = new WeakReference<>(entryPagerFragment);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                // The view may already be gone if the fragment was torn down, which is why each
                // lookup is checked.
                EntryPagerFragment fragment = fragmentRef.get();

                if (fragment != null && fragment.isAdded()) {
                    View view = fragment.getView();
                    if (view != null) {
                        ProgressBar progressBar = view.findViewById(R.id.progress);
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // A failure here only leaves the spinner unchanged; the load still runs.
                e.printStackTrace();
            }
        }

        @Override
        public int[] doInBackground(Bundle... bundles) {
            try {

                EntryPagerFragment fragment = fragmentRef.get();

                // extra safety check to make sure fragment can be accessed before attaching
                // any DB IO to the background thread
                if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null) {
                    // A null result leaves the pager with no pages. onPostExecute still hides the
                    // spinner if the fragment is added.
                    return null;
                }

                // The application must be MyApplication, or the cast below throws. That exception
                // is caught, and the task then yields null.
                Context context = fragment.getActivity().getApplicationContext();

                AppDataComponent appDataComponent = ((MyApplication) context).getDataComponent();

                // Reads the same keys that onActivityCreated writes. Position and id default to 1.
                Bundle args = bundles[0];

                // listType 2 selects starred entries in both the search branch and the all-entries
                // branch.
                final int listType = args.getInt("position", 1);
                final int sourceId = args.getInt("id", 1);
                final boolean isCategory = args.getBoolean("is_category");
                final String searchQuery = args.getString("search_query", "");

                final EntryDatabase entryDatabase;

                // A non-empty search takes precedence over the entry filter and the sort order,
                // and it ignores sourceId and isCategory.
                if (!TextUtils.isEmpty(searchQuery)) {
                    // For example, a search for "rust" with listType 2 searches only starred
                    // entries, while any other listType searches all entries.
                    if (2 == listType) {
                        // starred entries
                        entryDatabase = appDataComponent.appDatabase.entryDatabase();
                        return entryDatabase.searchStarredEntryIds(searchQuery);
                    }
                    // normal search query
                    else {
                        entryDatabase = appDataComponent.appDatabase.entryDatabase();
                        return entryDatabase.searchEntryIds(searchQuery);
                    }
                }
                else if ("all_entries".equals(AppPreferences.getEntriesListMode
                        (context))) {
                    // listType 2 selects starred ids regardless of isCategory. Any filter other
                    // than "all_entries" uses the unread queries, which do not check listType.
                    return AppPreferences.isOldestFirst(context)
                            ? (2 == listType
                            ? appDataComponent.appDatabase.entryDatabase().getStarredEntryIdsOldestFirst()
                            : (isCategory
                            ? appDataComponent.appDatabase.entryDatabase().getCategoryEntryIdsOldestFirst(sourceId)
                            : appDataComponent.appDatabase.entryDatabase().getAllEntryIdsOldestFirst()))
                            : (2 == listType
                            ? appDataComponent.appDatabase.entryDatabase().getStarredEntryIds()
                            : (isCategory
                            ? appDataComponent.appDatabase.entryDatabase().getCategoryEntryIds(sourceId)
                            : appDataComponent.appDatabase.entryDatabase().getAllEntryIds()));
                } else {
                    // Unread mode: with isCategory true and oldest-first on, this runs
                    // getUnreadCategoryEntryIdsOldestFirst(sourceId).
                    return AppPreferences.isOldestFirst(context)
                            ? (isCategory
                            ? appDataComponent.appDatabase.entryDatabase().getUnreadCategoryEntryIdsOldestFirst(sourceId)
                            : appDataComponent.appDatabase.entryDatabase().getUnreadEntryIdsOldestFirst())
                            : (isCategory
                            ? appDataComponent.appDatabase.entryDatabase().getUnreadCategoryEntryIds(sourceId)
                            : appDataComponent.appDatabase.entryDatabase().getUnreadEntryIds());
                }

            } catch (Exception e) {
                // Any query or cast failure ends at the null return below.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(int[] entryIds) {
            try {

                EntryPagerFragment fragment = fragmentRef.get();

                // extra safety check to make sure the fragment is still attached
                if (fragment == null || !fragment.isAdded()) {
                    // Nothing is touched on a detached fragment, so its spinner is left as it is.
                    return;
                }

                // An empty result or a missing adapter leaves the adapter without ids and the
                // pager without an adapter, so no pages show.
                if (entryIds == null || entryIds.length == 0 ||
                        fragment.pagerAdapter == null) {
                    // The spinner stops all the same.
                    View view = fragment.getView();
                    ProgressBar progressBar = view != null ? view.findViewById(R.id.progress) : null;
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    return;
                }

                // The ids must be stored before indexOfEntryId runs, because that method reads
                // them from the adapter.
                fragment.pagerAdapter.entryIds = entryIds;

                // Starting page, which is 0 unless a known entryId is found.
                int idx = 0;
                // A non-zero entryId came from the intent or from saved state. For example,
                // entryId 37 in ids {40, 37, 12} gives idx 1 and a listener call with (1, 3).
                if (fragment.entryId != 0) {
                    idx = fragment.indexOfEntryId(fragment.entryId);
                    // fall back to the first entry if the id is no longer in the list
                    idx = idx == -1 ? 0 : idx;

                    if (fragment.positionListener != null) {
                        fragment.positionListener.updatePosition(idx, entryIds
                                .length);
                    }

                    Timber.d("entryId= %s, listType= %s, sourceId= %s",
                            fragment.entryId, fragment.listType, fragment.sourceId);
                }
                else {
                    // With no entry chosen, the first id becomes current, so that
                    // moveToAdjacentEntry and the saved state have a starting point.
                    fragment.entryId = entryIds[0];

                    if (fragment.positionListener != null) {
                        fragment.positionListener.updatePosition(idx, entryIds
                                .length);
                    }

                }

                // The adapter is set only now, once the ids exist, so the pager's first request
                // for pages already sees the right getCount().
                View view = fragment.getView();
                if (view != null) {
                    ViewPager viewPager = view.findViewById(R.id.view_pager);
                    ProgressBar progressBar = view.findViewById(R.id.progress);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    if (viewPager != null) {
                        viewPager.setAdapter(fragment.pagerAdapter);
                        // false jumps straight to the page without a scroll animation.
                        viewPager.setCurrentItem(idx, false);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives a zero-based page position and the total page count.
     */
    public interface PositionListener {
        void updatePosition(int position, int total);

    }


    /**
     * The host must be an EntryDetailsActivity, because getActivity() is cast to it. The position is also
     * saved per sourceId.
     */
    public void onEntryPositionChanged(int position, int total) {
        Context context = getActivity();
        if (context != null) {
            ((EntryDetailsActivity) getActivity()).setEntryPosition(position, total);
        }

        // Passes the shown entry's id to the view model. position indexes the same id array that
        // the pager pages over.
        if (pagerAdapter != null && viewModel != null)
            viewModel.setCurrentEntryId(pagerAdapter.entryIds[position]);

        // Stores the page position, not the entry id, under sourceId.
        AppPreferences.setEntryPosition(getActivity(), sourceId, position);
    }


    /**
     * Keeps entryId matched to the given page, so that onSaveInstanceState saves it and moveToAdjacentEntry starts
     * from it.
     */
    @Override
    public void onPageSelected(int position) {
        // Page events can arrive before the ids load, and these guards ignore them.
        if (pagerAdapter == null)
            return;

        int[] entryIds = pagerAdapter.entryIds;
        int length = entryIds == null ? 0 : entryIds.length;

        if (entryIds == null || length <= 0)
            return;

        entryId = entryIds[position];

        positionListener.updatePosition(position, length);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not used
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // not used

    }

    /**
     * Moves one page forward when next is true, and one page back otherwise. It starts from
     * entryId, not from the pager's current item, so entryId must match the page shown.
     */
    public void moveToAdjacentEntry(boolean next) {
        int index = indexOfEntryId(entryId);
        // -1 means entryId is not among the loaded ids, or nothing is loaded, so no move is made.
        if (index == -1) {
            return;
        }

        if (next) {
            // For example, entryId 37 in {40, 37, 12} gives index 1, which becomes 2 for next or 0
            // for previous.
            index++;
        } else {
            index--;
        }

        if (pagerAdapter == null)
            return;

        int[] ids = pagerAdapter.entryIds;

        // Nothing moves past the first or the last entry either.
        if (ids == null || ids.length <= 0 || index < 0 || index >= ids.length)
            return;

        entryId = ids[index];

        // Looking the id up again gives the first page holding it. That equals index unless the
        // same id also appears earlier in the list.
        index = indexOfEntryId(entryId);

        View view = getView();
        if (view != null) {
            ViewPager viewPage = view.findViewById(R.id.view_pager);
            // This call animates, and the page change it causes reaches onPageSelected, which
            // reports the new position.
            viewPage.setCurrentItem(index);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The task reads listType, sourceId, isCategory and searchQuery now, so these must already
        // be set from the saved state or the intent.
        super.onActivityCreated(savedInstanceState);

        // init ViewModel
        viewModel = new ViewModelProvider(this).get(EntryListViewModel.class);

        // load all entries
        Bundle args = new Bundle();
        args.putInt("position", listType);
        args.putInt("id", sourceId);
        args.putBoolean("is_category", isCategory);
        args.putString("search_query", searchQuery);
        // A fresh query runs each time the activity is created for this fragment, including after
        // recreation.
        new LoadEntryIdsTask(this).execute(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener stays registered from attach to detach, so font size changes can arrive
        // while no view exists. onPreferenceChanged guards against that with its own checks.
        AppPreferences.registerListener(getActivity(), prefListener);
    }

    @Override
    public void onDetach() {
        // Unregisters the same object that onAttach registered. prefListener is final, so the two
        // always match.
        AppPreferences.unregisterListener(getActivity(), prefListener);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports that this fragment has options menu items, so the fragment's options menu
        // callbacks are called.
        setHasOptionsMenu(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.viewpager, container, false);
        viewPager = view.findViewById(R.id.view_pager);

        // Saved state takes precedence over the intent, so after recreation the pager reopens on
        // the last viewed entry, not on the launch entry.
        if (savedInstanceState != null) {
            // we retrieve the details from savedInstanceState for the case
            // when the user has already scrolled
            entryId = savedInstanceState.getInt("entry_id", 0);
            // These defaults match the intent branch: entry 0 (none), listType 1, sourceId 1, no
            // category and an empty search.
            listType = savedInstanceState.getInt("position", 1);
            sourceId = savedInstanceState.getInt("id", 1);
            isCategory = savedInstanceState.getBoolean("is_category");
            searchQuery = savedInstanceState.getString("search_query", "");

        } else if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            // With no intent extras, every field keeps its initial value: 0 for the ints, false
            // for isCategory and an empty search.
            if (intent != null && intent.getExtras() != null) {
                // get the current page number
                entryId = intent.getIntExtra("entry_id", 0);
                listType = intent.getIntExtra("position", 1);
                sourceId = intent.getIntExtra("id", 1);
                isCategory = intent.getBooleanExtra("is_category", false);
                searchQuery = intent.getExtras().getString("search_query", "");
            }
        }

        // set up pager adapter
        pagerAdapter = new EntryPagerAdapter(getChildFragmentManager(), sourceId);

        // register page change listener
        viewPager.addOnPageChangeListener(this);

        // set up position listener
        positionListener = this::onEntryPositionChanged;

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreateView reads back. entryId is the page last selected or
        // moved to.
        outState.putInt("position", listType);
        outState.putInt("entry_id", entryId);
        outState.putInt("id", sourceId);
        outState.putBoolean("is_category", isCategory);
        outState.putString("search_query", searchQuery);
    }
}
