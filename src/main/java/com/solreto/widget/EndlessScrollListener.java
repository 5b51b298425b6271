package com.solreto.widget;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page when the list is scrolled near its end. The caller loads page 1 itself
 * and calls resetState() whenever it starts over from page 1.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Rows left below the last visible item when the next page is requested.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView.LayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public EndlessScrollListener(StaggeredGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * @param page the number of pages loaded so far; the caller loads page + 1
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = this.layoutManager.getItemCount();
        int lastVisibleItemPosition = -1;
        int spanCount;
        if (this.layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggered = (StaggeredGridLayoutManager) this.layoutManager;
            spanCount = staggered.getSpanCount();
            for (int position : staggered.findLastVisibleItemPositions(null)) {
                lastVisibleItemPosition = Math.max(lastVisibleItemPosition, position);
            }
        } else {
            GridLayoutManager grid = (GridLayoutManager) this.layoutManager;
            spanCount = grid.getSpanCount();
            lastVisibleItemPosition = grid.findLastVisibleItemPosition();
        }

        // The page asked for last has arrived.
        if (this.loading && totalItemCount > this.previousTotalItemCount) {
            this.loading = false;
            this.previousTotalItemCount = totalItemCount;
        }

        if (!this.loading && lastVisibleItemPosition + VISIBLE_THRESHOLD * spanCount > totalItemCount) {
            this.currentPage++;
            this.loading = true;
            onLoadMore(this.currentPage, totalItemCount, view);
        }
    }

    /**
     * Forgets the loaded pages; the next items that arrive count as page 1.
     */
    public void resetState() {
        this.currentPage = 0;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }
}
