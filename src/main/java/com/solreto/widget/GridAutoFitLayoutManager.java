/*
 * Sets the grid's column count from the list's inner width on every layout pass, before the grid
 * lays out its items.
 */
package com.solreto.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid with as many columns of the given width as fit into the list, at least one.
 */
public class GridAutoFitLayoutManager extends GridLayoutManager {

    private final int columnWidth;

    public GridAutoFitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: a width of 1080 with 16 px padding on each side leaves 1048, and columns of 300
        // give 3. A width not yet measured gives 0 columns, which becomes 1.
        setSpanCount(Math.max(1, width / this.columnWidth));
        super.onLayoutChildren(recycler, state);
    }
}
