/*
 * Backs the entries list. It holds the paged entries for the screen to observe, queues feed
 * refreshes with WorkManager, and marks the entry in view as read on the disk executor. The
 * database component and the executors come from the application, so the Application passed in
 * must be MyApplication.
 */
package app.feed.reader.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.paging.PagedList;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.feed.core.data.model.Entry;
import app.feed.reader.AppExecutors;
import app.feed.reader.data.AppDataComponent;
import feed.reader.app.MyApplication;
import feed.reader.app.service.FeedSyncWorker;

public class EntryListViewModel extends AndroidViewModel {

    public final AppDataComponent appData;
    public final AppExecutors appExecutors;
    /**
     * A MediatorLiveData, so sources of paged lists can be added and swapped behind the one value
     * the screen observes.
     */
    public final MediatorLiveData<PagedList<Entry>> entries = new MediatorLiveData<>();
    public final WorkManager workManager;

    public EntryListViewModel(@NonNull Application application) {
        super(application);
        appData = ((MyApplication) application).getDataComponent();
        appExecutors = ((MyApplication) application).appExecutors;
        workManager = WorkManager.getInstance(application);
    }

    /**
     * Downloads the feeds of the category, or of all feeds, again.
     */
    public void refreshFeeds(int sourceId, boolean isCategory) {
        Data inputData = new Data.Builder()
                .putInt("id", sourceId)
                .putBoolean("is_category", isCategory)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FeedSyncWorker.class)
                .setInputData(inputData)
                .addTag("tag_feed_refresh_work" + sourceId)
                .build();
        // There is one unique work per source id, with REPLACE. Refreshing source 3 while its work
        // is queued or running cancels that work and starts it again, while other sources' work
        // runs alongside.
        workManager.beginUniqueWork("feed_refresh_work_name" + sourceId, ExistingWorkPolicy.REPLACE, request)
                .enqueue();
    }

    /**
     * The entry in view is read, and stays in the unread list as recently read.
     */
    public void setCurrentEntryId(int entryId) {
        appExecutors.diskIO.execute(() -> appData.appDatabase.entryDatabase().setRead(entryId));
    }
}
