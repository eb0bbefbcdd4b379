/*
 * Searches the stored YouTube videos by title and pages the results into a RecyclerView built in
 * code. The search field opens as soon as the menu is created. Each submitted query builds a new
 * paged LiveData from the DAO's search source, loaded 20 rows at a time on the disk executor, and
 * the adapter receives every PagedList it emits. Only the latest search is observed, because
 * search first removes the observers of the previous one. The activity is also the adapter's
 * listener for taps.
 */
package feed.reader.app.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.core.data.entity.YoutubeVideoItem;
import app.feed.core.ui.adapters.VideoListAdapter;
import feed.reader.app.MyApplication;
import udaku.special.app.R;

/**
 * Lists the stored videos whose titles hold the query; a tap opens one as in a tab.
 */
public class YoutubeSearchActivity extends ContentActivity implements VideoListAdapter.VideoListListener {

    public VideoListAdapter adapter;
    public LiveData<PagedList<YoutubeVideoItem>> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        // A view without an id does not save its state, so this id lets the list keep its scroll
        // position across recreation.
        list.setId(R.id.video_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoListAdapter(this, this);
        list.setAdapter(adapter);
        ((android.view.ViewGroup) findViewById(R.id.content)).addView(list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entry_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Opened at once, so the screen starts ready for a query.
        item.expandActionView();
        ((SearchView) item.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query.trim());
                // false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; only a submit searches.
                return false;
            }
        });
        return true;
    }

    public void search(String query) {
        if (results != null) {
            // Detaches the previous search so its pages stop reaching the adapter.
            results.removeObservers(this);
        }
        MyApplication app = (MyApplication) getApplication();
        // 20 rows per page, fetched on the disk executor rather than the main thread.
        results = new LivePagedListBuilder<>(app.getDataComponent().appDatabase.youtubeDao().searchVideos(query), 20)
                .setFetchExecutor(app.appExecutors.diskIO)
                .build();
        // Tied to this activity's lifecycle, so updates stop when it is destroyed.
        results.observe(this, adapter::submitList);
    }
}
