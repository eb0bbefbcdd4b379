/*
 * Pages one YouTube type's videos out of Room and schedules YoutubeTypeSyncWorker to fill the
 * table. Setting typeId swaps in a new paged list for that type. The first load of an empty type
 * and each reach of the list's end enqueue unique work for that type, and the rows the worker
 * stores appear through Room's invalidation.
 */
package app.feed.core.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.feed.core.data.dao.YoutubeDao;
import app.feed.core.data.entity.YoutubeVideoItem;
import app.feed.reader.AppExecutors;
import app.feed.reader.data.AppPreferences;
import feed.reader.app.MyApplication;
import feed.reader.app.service.YoutubeTypeSyncWorker;

/**
 * The videos of one YouTube type, paged from the database; reaching the end of the list asks
 * YoutubeTypeSyncWorker for the next page.
 */
public class YoutubeVideosViewModel extends AndroidViewModel {

    public final AppExecutors executors;
    public final WorkManager workManager;
    public final YoutubeDao dao;
    public final MutableLiveData<Integer> typeId = new MutableLiveData<>();
    public final LiveData<PagedList<YoutubeVideoItem>> videos;

    public YoutubeVideosViewModel(@NonNull Application application) {
        super(application);
        executors = ((MyApplication) application).appExecutors;
        workManager = WorkManager.getInstance(application);
        dao = ((MyApplication) application).getDataComponent().appDatabase.youtubeDao();
        // Pages hold 20 rows and are fetched on the single diskIO thread. The old list is dropped
        // when typeId changes.
        videos = Transformations.switchMap(typeId, id -> new LivePagedListBuilder<>(dao.getVideos(id), 20)
                .setFetchExecutor(executors.diskIO)
                .setBoundaryCallback(new PagedList.BoundaryCallback<YoutubeVideoItem>() {
                    @Override
                    public void onItemAtEndLoaded(@NonNull YoutubeVideoItem item) {
                        // Under KEEP, while a load-more for this type is queued or running,
                        // further end-of-list hits add nothing.
                        enqueue(id, "tag_type_load_more_work", ExistingWorkPolicy.KEEP);
                    }
                })
                .build());
    }

    /**
     * Runs off the main thread: shows the type's videos, and fetches the first page when it has none.
     */
    public void load(boolean isChannel, int typeId, String uniqueId) {
        // Uses postValue because this runs off the main thread; the list switches later, on the
        // main thread.
        this.typeId.postValue(typeId);
        // An empty type starts from the first page: the stored token is cleared and a refresh
        // replaces any pending one.
        if (dao.countVideos(typeId) == 0) {
            AppPreferences.setPageToken(getApplication(), typeId, "");
            enqueue(typeId, "tag_type_video_refresh_work", ExistingWorkPolicy.REPLACE);
        }
    }

    /**
     * Fetches the videos from the first page again; the caller resets the page token.
     */
    public void refresh(int typeId) {
        enqueue(typeId, "tag_type_video_refresh_work", ExistingWorkPolicy.REPLACE);
    }

    public void enqueue(int typeId, String tag, ExistingWorkPolicy policy) {
        // The worker reads is_type_video and type_id. The tag and the unique name are the tag plus
        // the id, for example tag_type_video_refresh_work7 for type 7.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(YoutubeTypeSyncWorker.class)
                .setInputData(new Data.Builder().putBoolean("is_type_video", true).putInt("type_id", typeId).build())
                .addTag(tag + typeId)
                .build();
        // Refresh and load-more are unique apart: a load-more asked for while a refresh finishes is not dropped.
        workManager.beginUniqueWork(tag + typeId, policy, request).enqueue();
    }
}
