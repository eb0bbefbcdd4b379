/*
 * Sets each grid cell's offsets from its adapter position and column, so the gaps between columns
 * come out equal in width.
 */
package app.feed.reader.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid of the given column count; includeEdge spaces the
 * outer edges too.
 */
public class EntrySpacingDecoration extends RecyclerView.ItemDecoration {

    public final int columns, sidePadding, topBottomPadding;
    public final boolean includeEdge;

    public EntrySpacingDecoration(int columns, int sidePadding, int topBottomPadding, boolean includeEdge) {
        this.columns = columns;
        this.sidePadding = sidePadding;
        this.topBottomPadding = topBottomPadding;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With includeEdge, 3 columns and padding 30, columns 0, 1 and 2 get left 30, 20, 10 and
        // right 10, 20, 30. Each inner gap is then 10+20=30, the same as the outer edges.
        int column = position % columns;
        if (includeEdge) {
            outRect.left = sidePadding - column * sidePadding / columns;
            outRect.right = (column + 1) * sidePadding / columns;
            // Only the first row gets top padding, while every row gets bottom padding, so each
            // gap between rows is spaced once.
            outRect.top = position < columns ? topBottomPadding : 0;
            outRect.bottom = topBottomPadding;
        } else {
            // Without edges, padding 30 over 3 columns gives left 0, 10, 20 and right 20, 10, 0.
            // That leaves outer edges of 0 and inner gaps of 30.
            outRect.left = column * sidePadding / columns;
            outRect.right = sidePadding - (column + 1) * sidePadding / columns;
            outRect.top = position >= columns ? topBottomPadding : 0;
        }
    }
}
