/*
 * Gives every item except the first the spacing before it, and gives the list's edges spacing only
 * when asked for. The space goes left and right in a horizontal list and above and below
 * otherwise.
 */
package com.solreto.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts space between the items of a LinearLayoutManager list, along its orientation, and
 * optionally before the first and after the last item.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeStart;
    private final boolean includeEnd;

    public SpacingDecoration(int spacing, boolean includeStart, boolean includeEnd) {
        this.spacing = spacing;
        this.includeStart = includeStart;
        this.includeEnd = includeEnd;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int before = position > 0 || this.includeStart ? this.spacing : 0;
        int after = position == state.getItemCount() - 1 && this.includeEnd ? this.spacing : 0;

        // The cast requires a LinearLayoutManager or a subclass of it such as GridLayoutManager.
        if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
