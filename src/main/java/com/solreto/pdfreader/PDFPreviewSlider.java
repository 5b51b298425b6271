/*
 * Horizontal strip of page thumbnails kept in step with a PDFReader. attachReader links the two
 * both ways: tapping a thumbnail sends the reader to that page, and each page change in the reader
 * scrolls the strip to centre the matching thumbnail and marks it as current. reader and adapter
 * stay null until attachReader runs, so it must come before any page change or thumbnail tap.
 */
package com.solreto.pdfreader;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class PDFPreviewSlider extends RecyclerView implements PDFReader.OnPageChangedListener, ThumbnailAdapter.PageClickListener {
    private ThumbnailAdapter adapter;
    private int colorResId;
    private PDFReader reader;

    private class SnapLayoutManager extends LinearLayoutManager {
        public SnapLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int i) {
            RecyclerView.SmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
            centerSmoothScroller.setTargetPosition(i);
            startSmoothScroll(centerSmoothScroller);
        }

        // Scrolls the target item to the centre of the list, at a slower speed than the default.
        private class CenterSmoothScroller extends LinearSmoothScroller {
            
            CenterSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Returns the shift that puts the view's centre on the box's centre, so a box of
                // 0..1000 and a view at 100..200 give 0 + (500 - 150) = 350.
                return boxStart + (((boxEnd - boxStart) / 2) - (viewStart + ((viewEnd - viewStart) / 2)));
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return super.calculateSpeedPerPixel(displayMetrics) * 1.5f;
            }
        }
    }

    public PDFPreviewSlider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readStyleAttributes(context, attributeSet);
        setupLayoutManager();
    }

    private void setupLayoutManager() {
        // The layout is horizontal and not reversed.
        setLayoutManager(new SnapLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setHasFixedSize(true);
        // With no item animator, thumbnail updates redraw at once without animation.
        setItemAnimator(null);
    }

    private void readStyleAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, AttrRes.attrs, 0, 0);
        try {
            // The highlight colour defaults to holo_blue_dark when the attribute is not set, and
            // the array is recycled even if the lookup throws.
            this.colorResId = attributes.getResourceId(AttrRes.previewHighlightColorIndex, android.R.color.holo_blue_dark);
        } finally {
            attributes.recycle();
        }
    }

    @Override
    public void onPageClick(int page) {
        this.reader.goToPage(page);
    }

    public void attachReader(PDFReader reader) {
        this.reader = reader;
        this.adapter = new ThumbnailAdapter(getContext(), reader);
        // A resource id of 0 means no resource, so only a real id is passed to the adapter.
        if (this.colorResId > 0) {
            this.adapter.setHighlightColor(this.colorResId);
        }
        this.adapter.setPageClickListener(this);
        setAdapter(this.adapter);
        reader.addPageListener(this);
    }

    @Override
    public void onPageChanged(int page) {
        // Reader pages are 1-based and adapter positions 0-based, so page 3 scrolls to position 2.
        // Passing a null state works because the SnapLayoutManager override never reads it.
        getLayoutManager().smoothScrollToPosition(this, null, page - 1);
        this.adapter.setCurrentPage(page);
    }
}
