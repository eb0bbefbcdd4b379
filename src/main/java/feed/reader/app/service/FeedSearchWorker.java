/*
 * Runs as a WorkManager job. It builds the search feed url from the search_query input, fetches
 * the items as EntryRecord rows through FeedSyncWorker, and inserts them with the search DAO.
 */
package feed.reader.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import app.feed.core.data.model.EntryRecord;
import feed.reader.app.MyApplication;
import timber.log.Timber;

/**
 * Stores the search feed's items for search_query in entry_search, for the search screen.
 */
public class FeedSearchWorker extends Worker {

    public FeedSearchWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String url = FeedSyncWorker.searchFeedUrl(getInputData().getString("search_query"));
            ((MyApplication) getApplicationContext()).getDataComponent().appDatabase.entrySearchDao()
                    .insert(FeedSyncWorker.fetchEntries(url, 0, EntryRecord::new));
            return Result.success();
        } catch (IOException e) {
            Timber.e(e, "search feed");
            return Result.failure();
        }
    }
}
