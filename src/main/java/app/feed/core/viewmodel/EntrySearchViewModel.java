/*
 * Holds the search screen's state: the paged results it exposes, plus handles to the data layer,
 * the executors and WorkManager, all taken from the application object.
 */
package app.feed.core.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.paging.PagedList;
import androidx.work.WorkManager;

import app.feed.core.data.model.EntryRecord;
import app.feed.reader.AppExecutors;
import app.feed.reader.data.AppDataComponent;
import feed.reader.app.MyApplication;

public class EntrySearchViewModel extends AndroidViewModel {

    public final AppDataComponent repository;
    public final AppExecutors appExecutors;
    /**
     * Starts with no value and no source, so observers see nothing until a source is added.
     */
    public final MediatorLiveData<PagedList<EntryRecord>> searchResults = new MediatorLiveData<>();
    public final WorkManager workManager;
    public final Context context;

    public EntrySearchViewModel(@NonNull Application application) {
        super(application);
        // The cast requires the app's Application class to be MyApplication.
        repository = ((MyApplication) application).getDataComponent();
        appExecutors = ((MyApplication) application).appExecutors;
        workManager = WorkManager.getInstance(application);
        context = application;
    }

    /**
     * Empties entry_search.
     */
    public void clearSearch() {
        // Runs on diskIO, after any disk task queued earlier, since Room refuses queries on the
        // main thread.
        appExecutors.diskIO.execute(() -> repository.appDatabase.entrySearchDao().clear());
    }
}
