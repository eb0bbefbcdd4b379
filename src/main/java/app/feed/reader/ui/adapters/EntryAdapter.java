/*
 * Binds pages of entries to rows of a single inflated layout. An AsyncPagedListDiffer works out
 * row changes off the main thread, by id and by equality. A tap asks the listener, not the differ,
 * for the entry at that row, so the fragment can map positions when ad rows are mixed in. It then
 * opens the entry in EntryDetailsActivity with the fragment's arguments, the entry id and the
 * search query as extras.
 */
package app.feed.reader.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.AsyncPagedListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.core.data.model.Entry;
import feed.reader.app.ui.activities.EntryDetailsActivity;
import udaku.special.app.R;

/**
 * The paged entries of EntryListFragment. A tap opens the entry in EntryDetailsActivity, started by
 * the fragment for result 101 so that it restores its position when it comes back.
 */
public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryViewHolder> {

    /**
     * What the adapter calls on the fragment that shows it.
     */
    public interface RefreshListener {
        /**
         * The entry of a row of the list, which may hold ad rows too.
         */
        Entry getEntry(int position);

        String getSearchQuery();

        Bundle getArguments();

        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Items count as the same when their ids match and as unchanged when equals holds. An edited
     * entry is therefore rebound in place rather than removed and added.
     */
    public static <T extends Entry> DiffUtil.ItemCallback<T> diffCallback() {
        return new DiffUtil.ItemCallback<T>() {
            @Override
            public boolean areItemsTheSame(@NonNull T oldItem, @NonNull T newItem) {
                return oldItem.id == newItem.id;
            }

            @Override
            public boolean areContentsTheSame(@NonNull T oldItem, @NonNull T newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    public final Context context;
    public final int layoutRes;
    public final RefreshListener listener;
    /**
     * Keeps the current PagedList; the item count and binding read from it, and it posts change
     * notifications to this adapter.
     */
    public final AsyncPagedListDiffer<Entry> differ = new AsyncPagedListDiffer<>(this, diffCallback());

    public EntryAdapter(Context context, int layoutRes, RefreshListener listener) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    @NonNull
    @Override
    public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        EntryViewHolder holder = new EntryViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
        // The position is read when the tap happens, not when the holder is created, because a
        // holder is reused for other rows.
        holder.itemView.setOnClickListener(v -> openEntry(listener.getEntry(holder.getAdapterPosition())));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
        // For a row not loaded yet, getItem returns null and asks the list to load around that
        // position.
        holder.bind(differ.getItem(position));
    }

    @Override
    public int getItemCount() {
        return differ.getItemCount();
    }

    public void openEntry(Entry entry) {
        // A null entry, such as one from a row not yet loaded, opens nothing.
        if (entry == null) {
            return;
        }
        Intent intent = new Intent(context, EntryDetailsActivity.class);
        // The arguments go in first, so entry_id and search_query, set after them, replace any
        // keys of the same name.
        if (listener.getArguments() != null) {
            intent.putExtras(listener.getArguments());
        }
        intent.putExtra("entry_id", entry.id);
        intent.putExtra("search_query", listener.getSearchQuery());
        listener.startActivityForResult(intent, 101);
    }

    public static class EntryViewHolder extends RecyclerView.ViewHolder {

        public final TextView title, date, excerpt;

        public EntryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.entry_title);
            date = itemView.findViewById(R.id.entry_date);
            excerpt = itemView.findViewById(R.id.entry_excerpt);
        }

        /**
         * A row whose page is not loaded yet shows empty.
         */
        public void bind(Entry entry) {
            title.setText(entry == null ? "" : entry.title);
            // Bold marks an unread entry; a row not yet loaded is drawn normal.
            title.setTypeface(null, entry != null && entry.isUnread == 1 ? Typeface.BOLD : Typeface.NORMAL);
            date.setText(entry == null ? "" : entry.date);
            // Layouts without an excerpt view leave this field null, so it is skipped.
            if (excerpt != null) {
                excerpt.setText(entry == null ? "" : entry.excerpt);
            }
        }
    }
}
