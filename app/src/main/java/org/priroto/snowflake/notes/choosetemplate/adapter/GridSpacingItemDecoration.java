/*
 * Adds gaps between the cells of a grid RecyclerView by setting each child's offsets from its
 * adapter position, its column and the span count, with or without a gap along the outer edges.
 */
package org.priroto.snowflake.notes.choosetemplate.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration{

    private boolean includeEdge;
    private int spanCount, horizontalSpacing;
    private int verticalSpacing;

    public GridSpacingItemDecoration(int spanCount, int horizontalSpacing, int verticalSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes every item takes one span, so the column is just the position modulo spanCount.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // With edges, spanCount 3 and horizontalSpacing 30 give left/right 30/10, 20/20 and
            // 10/30. Each cell loses 40, so all columns keep the same width.
            outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount;
            outRect.right = (column + 1) * horizontalSpacing / spanCount;

            if (position < spanCount) { // top edge
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing; // item bottom
        } else {
            // Without edges, spanCount 3 and horizontalSpacing 30 give left/right 0/20, 10/10 and
            // 20/0, so each cell loses 20 and no gap touches the sides.
            outRect.left = column * horizontalSpacing / spanCount;
            outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
            // Here the first row gets no top gap and no item gets a bottom gap, so vertical space
            // appears only between rows.
            if (position >= spanCount) {
                outRect.top = verticalSpacing; // item top
            }
        }
    }
}
