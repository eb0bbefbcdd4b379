/*
 * Shows the paged video list for one channel or playlist type, chosen by typeId, uniqueId and
 * isChannel taken from saved state or arguments. onActivityCreated starts model.load on the view
 * model's diskIO executor and, 150 ms later, observes the paged videos and two WorkManager tag
 * streams built from typeId. These streams drive the pull-to-refresh spinner and the load-more
 * bar. Swipe and the refresh item both clear the stored page token and run model.refresh. The
 * scroll position is saved per type on save, restored in onResume, and reset to the top when the
 * "toolbar_clicked" preference changes.
 */
package app.feed.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.work.WorkInfo;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import feed.reader.app.MyApplication;
import feed.reader.app.views.RecyclerEmptyErrorView;

import app.feed.reader.data.AppPreferences;
import app.feed.core.data.entity.YoutubeTypeItem;
import app.feed.core.data.entity.YoutubeVideoItem;
import app.feed.core.ui.adapters.VideoListAdapter;
import app.feed.core.util.AnalyticsAndIntents;
import app.feed.core.util.AppUtils;
import app.feed.core.viewmodel.YoutubeVideosViewModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import udaku.special.app.R;

/**
 * Listens both for pull-to-refresh, through onRefresh, and for callbacks from the list adapter it
 * creates.
 */
public class YoutubeVideosFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        VideoListAdapter.VideoListListener {

    /**
     * Scoped to this fragment by ViewModelProvider(this), so each tab page gets its own instance.
     */
    public YoutubeVideosViewModel viewModel;
    public VideoListAdapter adapter;

    /**
     * Becomes part of the preference keys and work tags. A value of 0 marks a page with no type,
     * and its menu items stay hidden.
     */
    public int typeId;
    /**
     * Stored as an int; only 1 means a channel, and any other value is treated as a playlist.
     */
    public int isChannel;
    public String uniqueId;

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerEmptyErrorView videoList;
    public ProgressBar loadMoreBar;

    public final void refreshVideos() {
        // Does nothing until onActivityCreated has created the view model.
        if (viewModel != null) {
            AppPreferences.setPageToken(getActivity(), typeId, "");
            // The model and type are copied into locals so the diskIO task uses the values from
            // the moment refresh was requested.
            final YoutubeVideosViewModel model = viewModel;
            final int type = typeId;
            model.executors.diskIO.execute(() -> model.refresh(type));
        }
    }

    /**
     * Held in one field so that onDetach unregisters the same listener object that onAttach registered. A fresh
     * method reference there would not match.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = this::onPreferenceChanged;

    public void onPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Only the "toolbar_clicked" key is acted on, and only when isAdded() is true and both isHidden() and isRemoving()
        // are false. All other keys are ignored.
        String[] scrollKeys = {"toolbar_clicked"};
        if (isAdded()
                && !isHidden() && !isRemoving()
                && Arrays.asList(scrollKeys).indexOf(key) != -1) {
            if ("toolbar_clicked".equals(key)) {
                if (videoList != null) {
                    videoList.scrollToPosition(0);
                }
            }
        }
    }

    /**
     * Runs from the delayed post in onActivityCreated. It observes only when getView() and viewModel are both set;
     * otherwise it does nothing and is not retried.
     */
    public void observeWhenReady() {
        if (getView() != null && viewModel != null) {
            observeViewModel(viewModel);
        }
    }

    /**
     * Called on a separate Thread from onOptionsItemSelected because it reads the repository. The dialog is posted
     * back with runOnUiThread. Any exception is printed and dropped, including the one thrown when
     * getYoutubeType returns null, so no dialog appears.
     */
    public void shareChannelOrPlaylist() {
        try {
            if (getActivity() == null) {
                return;
            }

            // Runs on a plain Thread, so this repository read stays off the main thread.
            YoutubeTypeItem typeItem = ((MyApplication) getActivity().getApplicationContext()).getDataComponent().getYoutubeType(uniqueId);

            String scheme;
            String url;
            // Picks the channel or playlist URL and share scheme from the stored item's flag, not
            // from this fragment's isChannel field.
            if (typeItem.isChannel == 1) {
                url = AppUtils.getChannelUrl(typeItem.uniqueId);
                scheme = getString(R.string.scheme_channel);
            } else {
                url = AppUtils.getPlaylistUrl(typeItem.uniqueId);
                scheme = getString(R.string.scheme_playlist);
            }

            Bundle bundle = AppUtils.createShareBundle(typeItem.title, url, "",
                    typeItem.uniqueId, scheme);

            if (getActivity() != null) {
                // The share dialog must be shown on the UI thread, so it is posted there from the
                // worker thread.
                getActivity().runOnUiThread(() -> AppUtils.showShareDialog(getActivity(), getChildFragmentManager(), bundle));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void submitVideos(final PagedList<YoutubeVideoItem> pagedList) {
        // Null lists are dropped, and before onCreateView the adapter is null, so no list is
        // submitted then either.
        if (pagedList == null) {
            return;
        }

        if (adapter != null) {
            adapter.submitList(pagedList);
        }
    }

    /**
     * Only the first status in the list is used. While its getState().isFinished() is false the spinner is shown
     * after 150 ms; otherwise it is hidden after 250 ms.
     */
    public void onRefreshStateChanged(List<WorkInfo> workStatuses) {
        if (workStatuses == null || workStatuses.isEmpty()) {
            return;
        }

        WorkInfo workStatus = workStatuses.get(0);
        // isFinished is true for succeeded, failed and cancelled work, so the spinner also stops
        // after a failed refresh.
        if (!workStatus.getState().isFinished()) {
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                // The spinner is not started again if it is already refreshing, for example after
                // a user swipe.
                swipeRefresh.postOnAnimationDelayed(() -> {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(true);
                    }
                }, 150);
            }
        } else {
            if (swipeRefresh != null) {
                swipeRefresh.postOnAnimationDelayed(() -> {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 250);
            }

            // Once the first status's getState().isFinished() is true, the stored scrolled position for this type
            // goes back to 0.
            AppPreferences.setScrolledPosition(getActivity(), typeId, 0);
        }
    }

    public void onLoadMoreStateChanged(List<WorkInfo> workStatuses) {
        if (workStatuses == null || workStatuses.isEmpty()) {
            return;
        }

        WorkInfo workStatus = workStatuses.get(0);
        // The bar shows while the first tagged job is running and hides once it has succeeded,
        // failed or been cancelled.
        if (!workStatus.getState().isFinished()) {
            if (loadMoreBar != null) {
                loadMoreBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadMoreBar != null) {
                loadMoreBar.setVisibility(View.GONE);
            }
        }
    }

    public final void observeViewModel(final YoutubeVideosViewModel viewModel) {
        // Observers are tied to the view lifecycle, so they stop at onDestroyView. This is why a
        // view must exist before this method is called.
        viewModel.videos.observe(getViewLifecycleOwner(), this::submitVideos);

        // For example, typeId 7 produces the tag "tag_type_video_refresh_work7", and the load-more
        // tag below becomes "tag_type_load_more_work7".
        String workTag = "tag_type_video_refresh_work" + typeId;
        viewModel.workManager.getWorkInfosByTagLiveData(workTag).observe(getViewLifecycleOwner(), this::onRefreshStateChanged);

        workTag = "tag_type_load_more_work" + typeId;
        viewModel.workManager.getWorkInfosByTagLiveData(workTag).observe(getViewLifecycleOwner(), this::onLoadMoreStateChanged);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = new ViewModelProvider(this)
                .get(YoutubeVideosViewModel.class);

        // The locals freeze the fields as they are now, since the fields themselves are set in
        // onCreateView, which runs earlier.
        final YoutubeVideosViewModel model = viewModel;
        int typeId = this.typeId;
        String uniqueId = this.uniqueId;
        boolean isChannel = this.isChannel == 1;

        // The load runs on the view model's diskIO executor, not on the main thread.
        model.executors.diskIO.execute(() -> model.load(isChannel, typeId, uniqueId));

        Handler handler = new Handler();
        // Gives the load 150 ms before observing; converting MILLISECONDS to millis leaves 150
        // unchanged.
        handler.postDelayed(this::observeWhenReady, TimeUnit.MILLISECONDS.toMillis(150));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Paired with the unregister in onDetach. Both use the same prefsListener instance.
        AppPreferences.registerListener(context, prefsListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for the share, refresh and open-on-YouTube items to be prepared and handled here.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_youtube_videos,
                container, false);

        // Saved state takes precedence over the arguments. Missing keys default to typeId 0,
        // uniqueId "" and isChannel 1. With typeId 0, onPrepareOptionsMenu keeps every menu item hidden.
        if (savedInstanceState != null) {
            this.typeId = savedInstanceState.getInt("type_id", 0);
            this.uniqueId = savedInstanceState.getString("unique_id", "");
            this.isChannel = savedInstanceState.getInt("is_channel", 1);
        } else {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                this.typeId = bundle.getInt("type_id", 0);
                this.uniqueId = bundle.getString("unique_id", "");
                this.isChannel = bundle.getInt("is_channel", 1);
            }
        }

        this.swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        this.videoList = rootView.findViewById(R.id.video_list);
        this.loadMoreBar = rootView.findViewById(R.id.loadMoreBar);

        ImageView emptyIcon = rootView.findViewById(R.id.empty_icon);
        if (emptyIcon != null) {
            emptyIcon.setImageResource(R.drawable.empty_video_list);
        }

        if (swipeRefresh != null) {
            // The boolean argument chooses between the spinner colours and the spinner background
            // colour.
            swipeRefresh.setColorSchemeResources(AppUtils.getSwipeRefreshColor(getActivity(), true));
            swipeRefresh.setProgressBackgroundColorSchemeResource(AppUtils.getSwipeRefreshColor(getActivity(), false));
            swipeRefresh.setOnRefreshListener(this);
        }

        adapter = new VideoListAdapter(getActivity(), this);
        // Read after the fields are filled in above, so the adapter gets this page's channel flag.
        adapter.isChannel = isChannel == 1;

        // onSaveInstanceState casts this manager to LinearLayoutManager, so it must stay a
        // LinearLayoutManager.
        videoList.setLayoutManager(new LinearLayoutManager(getActivity()));
        videoList.setItemAnimator(new DefaultItemAnimator());
        videoList.setAdapter(adapter);
        // RecyclerEmptyErrorView shows this view when the list has no items.
        videoList.setEmptyView(rootView.findViewById(R.id.empty_view));

        return rootView;
    }

    @Override
    public void onDetach() {
        // The activity is still attached here, so unregistering goes through the same context that
        // registration used.
        AppPreferences.unregisterListener(getActivity(), prefsListener);

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Only isChannel == 1 takes the createChannelIntent path; every other value opens the playlist URL.
        boolean opensChannel = isChannel == 1;
        if (itemId == R.id.menu_share) {
            // Off the main thread because shareChannelOrPlaylist reads the repository.
            new Thread(this::shareChannelOrPlaylist).start();
            return true;
        } else if (itemId == R.id.menu_refresh) {
            refreshVideos();
            return true;
        } else if (itemId == R.id.menu_open_on_youtube) {
            // Nothing is opened when uniqueId is empty, for example on a page built without
            // arguments.
            if (!TextUtils.isEmpty(uniqueId) && getActivity() != null) {
                try {
                    Intent intent;
                    if (opensChannel) {
                        intent = AnalyticsAndIntents.createChannelIntent(getActivity(), uniqueId);
                    } else {
                        // Only playlists build a URL directly; channels go through
                        // createChannelIntent.
                        Uri uri = Uri.parse("https://www.youtube.com/playlist?list=" + uniqueId);
                        intent = new Intent(Intent.ACTION_VIEW,
                                uri).setPackage(AnalyticsAndIntents.getYoutubePackageName(getActivity()));
                        AnalyticsAndIntents.putCallingPackage(intent, getActivity());
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    // Any failure, such as startActivity finding no app for the intent, falls back
                    // to opening the web URL.
                    final String url = opensChannel ? AppUtils.getChannelUrl(uniqueId) : AppUtils.getPlaylistUrl(uniqueId);
                    AppUtils.openUrl(getActivity(), url);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (swipeRefresh != null) {
            // The spinner is cleared after 250 ms, so it does not stay shown when the page comes
            // back.
            swipeRefresh.postOnAnimationDelayed(() -> {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }, 250);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        if (refresh != null) {
            // A positive typeId shows all three items; for example, typeId 0 hides refresh, share
            // and open-on-YouTube.
            refresh.setVisible(this.typeId > 0);
        }

        MenuItem share = menu.findItem(R.id.menu_share);
        if (share != null) {
            share.setVisible(this.typeId > 0);
            AppUtils.tintMenuItem(getActivity(), share);
        }

        MenuItem menu_open_on_youtube = menu.findItem(R.id.menu_open_on_youtube);
        if (menu_open_on_youtube != null) {
            menu_open_on_youtube.setVisible(this.typeId > 0);
            AppUtils.tintMenuItem(getActivity(), menu_open_on_youtube);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int lastScrolledPosition = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // For example, typeId 7 reads the key "scrolled_position7". A missing key gives 0,
            // which is the top of the list.
            String prefTypeKey = "scrolled_position" + this.typeId;
            lastScrolledPosition = prefs.getInt(prefTypeKey, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (videoList != null) {
            // Only the page on screen is resumed by the parent adapter, so only that list restores
            // its position here.
            videoList.scrollToPosition(lastScrolledPosition);
        }
    }

    /**
     * Keys match the ones onCreateView reads back, so a recreated fragment keeps its type.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save state
        outState.putInt("type_id", typeId);
        outState.putString("unique_id", uniqueId);
        outState.putInt("is_channel", isChannel);

        if (videoList != null && videoList.getLayoutManager() != null) {

            LinearLayoutManager layoutManager = (LinearLayoutManager) videoList.getLayoutManager();
            // Returns the first row that is fully on screen.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no child is completely visible, so findFirstVisibleItemPosition()
            // supplies the position instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            }

            int firstVisibleId;
            try {
                if (adapter != null && adapter.getItemCount() > 0) {
                    // Converts the row position to the adapter's stable id. An empty list, or a
                    // failed lookup, gives id 0.
                    firstVisibleId = (int) adapter.getItemId(firstVisiblePosition);
                } else {
                    firstVisibleId = 0;
                }
            } catch (Exception e) {
                firstVisibleId = 0;
            }

            int offset = -1;
            try {
                // Maps the id back to the first index holding it; for example, row 5 with id 42
                // gives offset 5. An empty list or a null adapter leaves offset at -1, so nothing
                // is stored.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (firstVisibleId == adapter.getItemId(i)) {
                        offset = i;
                        break;
                    }
                }
            } catch (Exception ignore) {
            }

            if (offset >= 0) {
                AppPreferences.setScrolledPosition(getActivity(), this.typeId, offset);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A swipe follows the same path as the refresh menu item.
        refreshVideos();
    }
}
