/*
 * Binds paged EntryRecord rows into EntryAdapter's view holders, inflated from the layout passed
 * in and diffed by EntryAdapter's callback.
 */
package app.feed.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;

import app.feed.core.data.model.Entry;
import app.feed.core.data.model.EntryRecord;
import app.feed.reader.ui.adapters.EntryAdapter;

/**
 * The paged rows of entry_search; a tap saves the result as an entry and opens it, off the main
 * thread.
 */
public class EntryListAdapter extends PagedListAdapter<EntryRecord, EntryAdapter.EntryViewHolder> {

    public interface EntryListAdapterCallback {
        void saveAndOpenEntry(EntryRecord entryRecord);
    }

    public final Context context;
    public final int layoutRes;
    public final EntryListAdapterCallback callback;

    public EntryListAdapter(Context context, int layoutRes, EntryListAdapterCallback callback) {
        super(EntryAdapter.diffCallback());
        this.context = context;
        this.layoutRes = layoutRes;
        this.callback = callback;
    }

    @NonNull
    @Override
    public EntryAdapter.EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        EntryAdapter.EntryViewHolder holder = new EntryAdapter.EntryViewHolder(
                LayoutInflater.from(context).inflate(layoutRes, parent, false));
        // The listener is set once per holder. The position is read at tap time because the holder
        // is rebound to other rows as the list scrolls.
        holder.itemView.setOnClickListener(v -> {
            EntryRecord record = getItem(holder.getAdapterPosition());
            // A null item is a placeholder whose page has not loaded yet, so the tap does nothing.
            if (record != null) {
                // The callback writes to the database, so it runs on a new thread and must post
                // any UI work back to the main thread itself.
                new Thread(() -> callback.saveAndOpenEntry(record)).start();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull EntryAdapter.EntryViewHolder holder, int position) {
        Entry entry = getItem(position);
        holder.bind(entry);
    }
}
