/*
 * The observer is registered on whatever adapter is set, and on every change, insert or remove it
 * calls updateEmptyView. updateEmptyView swaps visibility between this list and the empty view and
 * performs any scroll that scrollToPosition held back while there were no rows. setAdapter moves
 * the observer from the old adapter to the new one. Item changes and moves are not observed, since
 * they leave the count as it was.
 */
package feed.reader.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view, instead of itself, while its adapter has no rows. A
 * position scrolled to while there are no rows is scrolled to once they come.
 */
public class RecyclerEmptyErrorView extends RecyclerView {

    public View emptyView;
    /**
     * NO_POSITION means no scroll is waiting.
     */
    public int pendingPosition = NO_POSITION;

    public final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerEmptyErrorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (getAdapter() != null) {
            // Unregistered before the swap, so the old adapter no longer drives this view.
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Also runs for a null adapter, which counts as empty.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    @Override
    public void scrollToPosition(int position) {
        // With no rows there is nothing to scroll to, so the position waits; a later call replaces
        // an earlier pending one.
        if (getAdapter() == null || getAdapter().getItemCount() == 0) {
            pendingPosition = position;
        } else {
            super.scrollToPosition(position);
        }
    }

    public void updateEmptyView() {
        if (pendingPosition != NO_POSITION && getAdapter() != null && getAdapter().getItemCount() > 0) {
            // Calls super, which skips this class's row check, and clears the position so the
            // scroll happens only once.
            super.scrollToPosition(pendingPosition);
            pendingPosition = NO_POSITION;
        }
        if (emptyView != null) {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            // Without an empty view, this list's own visibility is never touched.
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
