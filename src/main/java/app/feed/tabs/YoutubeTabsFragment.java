/*
 * Shows the YouTube channel and playlist pages as swipeable tabs, with one YoutubeVideosFragment
 * page per type item and tab headers drawn by the activity's TabLayout. loadTabs checks terms
 * acceptance through AppPreferences. If the terms are not accepted, it shows the legal-docs dialog
 * after a one-second delay. If they are accepted, it starts LoadTabsTask, which reads the types
 * off the main thread and installs a new TabsPagerAdapter. A change to the
 * "youtube_terms_and_privacy" preference refreshes the menu and runs loadTabs again. Until the
 * task finishes, a single DummyFragment page keeps the pager from being empty, and on first launch
 * a unique WorkManager job is queued to sync the types.
 */
package app.feed.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import feed.reader.app.MyApplication;
import feed.reader.app.service.YoutubeTypeSyncWorker;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.YoutubeSearchActivity;

import app.feed.reader.data.AppPreferences;
import app.feed.core.data.entity.YoutubeTypeItem;
import app.feed.core.util.AppUtils;
import app.feed.core.viewmodel.YoutubeVideosViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import udaku.special.app.R;

/**
 * Registers itself as the tab listener on the activity's TabLayout in onCreateView and removes
 * itself in onDestroyView. The ViewPager callbacks are also implemented here, and only
 * onPageSelected does any work.
 */
public class YoutubeTabsFragment extends Fragment implements
        TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    /**
     * Replaced with a fresh instance by LoadTabsTask, not refilled, so any reference held
     * elsewhere can point to a stale adapter.
     */
    public TabsPagerAdapter pagerAdapter;

    /**
     * Looked up from the activity, so it can hold tabs from a previous view until
     * setupWithViewPager rebinds it.
     */
    public TabLayout tabLayout;

    /**
     * Set only from saved state in onCreateView and applied by LoadTabsTask after the real tabs
     * are installed. onSaveInstanceState reads the live position from viewPager instead.
     */
    public int currentItem;

    /**
     * Usually runs from a delayed Handler post, so the fragment may have been removed by then. The
     * isAdded and isRemoving guard skips showing a dialog on a child manager that is no longer
     * usable.
     */
    public void showLegalDocs() {
        try {
            if (isAdded()
                    && !isRemoving()) {
                LegalDocsFragment.newInstance(false)
                        .show(getChildFragmentManager(),
                                "legalDocsFragment");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadTabs() {
        if (AppPreferences.isYoutubeTermsAccepted(getActivity())) {
            // The task holds the fragment only weakly and rechecks its state on both threads, so a
            // fragment closed mid-load is not kept alive or touched.
            new LoadTabsTask(this).execute();
        } else {
            // The no-argument Handler binds to the calling thread's looper, which is the main
            // thread for the lifecycle callers here.
            Handler handler = new Handler();
            // The wait is 1000 ms. If the fragment is gone when it fires, showLegalDocs does
            // nothing.
            handler.postDelayed(this::showLegalDocs, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Kept in a field so that onDetach removes the same object that onAttach registered.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {
        String[] terms_policy = {"youtube_terms_and_privacy"};
        // Only the "youtube_terms_and_privacy" key passes this test; every other preference change
        // is ignored.
        if (Arrays.asList(terms_policy).indexOf(key) != -1
                && "youtube_terms_and_privacy".equals(key)) {

            if (getActivity() != null) {
                // Invalidating the menu re-runs onPrepareOptionsMenu, whose policy group depends on terms acceptance.
                getActivity().invalidateOptionsMenu();
            }
            // Accepting the terms therefore loads the tabs straight away. If the terms are still
            // not accepted, the dialog is scheduled again.
            loadTabs();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is used here only to reach the Application context for WorkManager.
        AndroidViewModel viewModel = new ViewModelProvider(this)
                .get(YoutubeVideosViewModel.class);

        // Defaults to false, and a failed read also leaves it false, so the sync job is queued in
        // either case.
        boolean isUpdated = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            isUpdated = prefs.getBoolean("is_youtube_types_updated", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isUpdated) {
            // The flag is written before the request is built, so a failure inside the try block
            // below still marks the sync as done and it is not retried on a later launch.
            AppPreferences.setYoutubeTypesUpdated(getActivity(), true);
            Context applicationContext = viewModel.getApplication().getApplicationContext();
            try {
                HashMap<String, Object> inputData = new HashMap<>();
                // Sent to YoutubeTypeSyncWorker as its input Data.
                inputData.put("is_type_video", false);

                Data data = new Data.Builder().putAll(inputData).build();
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(YoutubeTypeSyncWorker.class);
                builder.setInputData(data);
                OneTimeWorkRequest workRequest = builder.build();
                // With REPLACE, any pending work under the unique name "type_update_work" is
                // cancelled and swapped for this request.
                WorkManager.getInstance(applicationContext)
                        .beginUniqueWork("type_update_work", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Either starts loading the tabs or schedules the terms dialog, depending on acceptance.
        loadTabs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3000 is handled. resultCode and data are ignored, so any return with
        // that code reloads the tabs.
        if (requestCode == 3000) {
            loadTabs();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getActivity() is already set here because super.onAttach has run.
        AppPreferences.registerListener(getActivity(), prefsListener);
    }

    @Override
    public void onDetach() {
        AppPreferences.unregisterListener(getActivity(), prefsListener);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, the three options-menu callbacks below are never invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_youtube_list, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager, container, false);

        // set color for viewpager background from selected theme attr
        if (getActivity() != null) {
            Resources.Theme theme = getActivity().getTheme();
            TypedValue attr = new TypedValue();
            theme.resolveAttribute(R.attr.videoListBackground, attr, true);
            // With resolveRefs true, attr.data holds the resolved colour value.
            rootView.setBackgroundColor(attr.data);
        }

        // restore current item position
        if (savedInstanceState != null) {
            currentItem = savedInstanceState.getInt("currentItem");
        }

        viewPager = rootView.findViewById(R.id.view_pager);
        // Uses the child manager so the page fragments belong to this fragment, not to the
        // activity.
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());

        // A dummy fragment initially
        pagerAdapter.mFragments.add(new DummyFragment());
        pagerAdapter.mFragmentTitles.add("");
        // The pager gets one placeholder page, so it always has an adapter before LoadTabsTask
        // finishes.
        viewPager.setAdapter(pagerAdapter);

        if (getActivity() != null) {
            // set title
            ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.nav_drawer_youtube),
                    getString(R.string.youtube_api_service));

            // The TabLayout belongs to the activity, not to this view. Removing the listener
            // first stops it from being added twice when the view is recreated.
            tabLayout = getActivity().findViewById(R.id.tabs);
            if (tabLayout != null) {

                // The true flag makes the TabLayout rebuild its tabs whenever the adapter's data
                // changes.
                tabLayout.setupWithViewPager(viewPager, true);
                tabLayout.removeOnTabSelectedListener(this);
                tabLayout.addOnTabSelectedListener(this);

                // With only the placeholder page, the count is 1, so the tabs start hidden.
                if (tabLayout.getTabCount() > 1) {
                    tabLayout.setVisibility(View.VISIBLE);
                } else {
                    tabLayout.setVisibility(View.GONE);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The activity's TabLayout outlives this view: its taps must not reach this fragment.
        if (tabLayout != null) {
            // Without this removal, taps on the surviving TabLayout would call setCurrentItem on a
            // pager that has been destroyed.
            tabLayout.removeOnTabSelectedListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_search) {

            Activity activity = getActivity();
            try {
                Intent searchIntent = new Intent();
                // Any failure here, including a null activity, is printed and swallowed, and the
                // item is still reported as handled.
                searchIntent.setClass(activity.getApplicationContext(), YoutubeSearchActivity.class);
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(searchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (itemId == R.id.menu_youtube_terms) {
            // Unlike showLegalDocs, this path has no isAdded guard, because a menu tap comes from
            // a visible fragment.
            LegalDocsFragment.newInstance(false).show(getChildFragmentManager(),
                    "legalDocsFragment");
            return true;
        } else if (itemId == R.id.menu_player_options) {
            if (getActivity() != null) {
                // The stored mode is an index held as a string, and it preselects that row. A
                // non-numeric value makes parseInt throw.
                int selected = Integer.parseInt(AppPreferences.getYoutubePlayerMode(getActivity()));

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.youtube_player_options);
                dialogBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_youtube_player_modes_entries),
                        selected,
                        (dialog, selectedItem) -> {
                            // Tapping the row that is already selected only closes the dialog, so
                            // the preference is not rewritten and its listeners do not fire.
                            if (selected == selectedItem) {
                                dialog.cancel();
                                return;
                            }

                            // The chosen row index is stored as text; for example, choosing the
                            // third entry stores "2".
                            AppPreferences.setYoutubePlayerMode(getActivity(), String.valueOf(selectedItem));
                            dialog.cancel();
                        });
                dialogBuilder.show();
            }
            return true;
        }

        // Returning false lets the child page fragments handle their own items, such as share and
        // refresh.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items in the onAcceptPolicy group show only after the terms are accepted. The preference
        // listener's invalidateOptionsMenu call re-runs this method.
        menu.setGroupVisible(R.id.onAcceptPolicy,
                AppPreferences.isYoutubeTermsAccepted(getActivity()));

        MenuItem menu_search = menu.findItem(R.id.action_search);
        if (menu_search != null) {
            AppUtils.tintMenuItem(getActivity(), menu_search);
        }
    }

    /**
     * The pager position saved here is read back into currentItem by onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save current tab position
        outState.putInt("currentItem", viewPager.getCurrentItem());
    }

    /**
     * Holds two parallel lists that must stay the same length and in the same order. getCount uses
     * mFragments, so a missing title makes getPageTitle throw.
     */
    public static class TabsPagerAdapter extends FragmentStatePagerAdapter {

        public final List<Fragment> mFragments = new ArrayList<>();
        public final List<String> mFragmentTitles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager fm) {
            // Only the page on screen is moved to RESUMED; the other pages stop at STARTED, so
            // YoutubeVideosFragment.onResume runs just for the visible tab.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Return the number of pages.
         */
        @Override
        public int getCount() {
            return mFragments.size();
        }

        /**
         * @param position The position of the title requested
         * @return A title for the requested page
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        /**
         * Return the Fragment associated with a specified position.
         */
        @Override
        public Fragment getItem(int position) {
            // Returns the instance built earlier. If the state adapter destroys a page and asks
            // again, the same object comes back with its arguments intact.
            return mFragments.get(position);
        }

    }

    public static class LoadTabsTask extends AsyncTask<Void, Void, List<YoutubeTypeItem>> {

        /**
         * A weak reference, so a pending task does not keep a closed fragment in memory.
         */
        public WeakReference<YoutubeTabsFragment> fragmentRef;

        public LoadTabsTask(final YoutubeTabsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<YoutubeTypeItem> doInBackground(Void... voids) {
            try {
                YoutubeTabsFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    if (fragment.isAdded()
                            && !fragment.isRemoving()) {

                        if (fragment.getActivity() != null) {
                            // Reads the types on the AsyncTask worker thread, away from the main
                            // thread.
                            return ((MyApplication) fragment.getActivity()
                                    .getApplicationContext()).getDataComponent().getYoutubeTypes();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null result tells onPostExecute to leave the current adapter and its placeholder
            // in place.
            return null;
        }

        @Override
        public void onPostExecute(final List<YoutubeTypeItem> typeItems) {

            try {
                YoutubeTabsFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    if (fragment.isAdded()
                            && !fragment.isRemoving()) {

                        if (typeItems != null) {
                            // A new adapter is built rather than clearing the old one, so the
                            // pager sees a full change when it is set.
                            fragment.pagerAdapter = new TabsPagerAdapter(fragment.getChildFragmentManager());

                            if (typeItems.isEmpty()) {
                                // A dummy fragment when there are no types
                                fragment.pagerAdapter.mFragments.add(new DummyFragment());
                                fragment.pagerAdapter.mFragmentTitles.add("");
                            } else {
                                // Each type becomes one page, and its title becomes the tab text,
                                // in list order.
                                for (YoutubeTypeItem type : typeItems) {
                                    Fragment videosFragment = new YoutubeVideosFragment();
                                    Bundle bundle = new Bundle();
                                    // These argument keys are the ones YoutubeVideosFragment reads
                                    // in onCreateView.
                                    bundle.putInt("type_id", type.id);
                                    bundle.putString("unique_id", type.uniqueId);
                                    bundle.putInt("is_channel", type.isChannel);
                                    videosFragment.setArguments(bundle);
                                    fragment.pagerAdapter.mFragments.add(videosFragment);
                                    fragment.pagerAdapter.mFragmentTitles.add(type.title);
                                }
                            }

                            if (fragment.viewPager != null) {
                                fragment.viewPager.setAdapter(fragment.pagerAdapter);
                                // setCurrentItem clamps an out-of-range index; for example, a
                                // saved index of 4 with only 3 tabs selects the last tab.
                                fragment.viewPager.setCurrentItem(fragment.currentItem);
                            }

                            // Either branch above leaves at least one page, so this always makes
                            // the tabs visible once a list has loaded.
                            if (fragment.tabLayout != null) {
                                // Unlike onCreateView, a single tab is shown here.
                                if (fragment.tabLayout.getTabCount() > 0) {
                                    fragment.tabLayout.setVisibility(View.VISIBLE);
                                } else {
                                    fragment.tabLayout.setVisibility(View.GONE);
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the page the pager already shows has no further effect.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // YoutubeVideosFragment listens for the "toolbar_clicked" preference key and scrolls its
        // list to the top when it changes.
        AppPreferences.setToolbarClicked(getActivity());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tapping a tab moves the pager to the page at the same index.
        viewPager.setCurrentItem(tab.getPosition());
    }
}
