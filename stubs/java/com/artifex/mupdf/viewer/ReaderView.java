// Stand-in for the MuPDF Android viewer's ReaderView, which can't be had here.
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Shows one page view at a time from its adapter, centred, and moves between pages. Touches go
 * to a GestureDetector with this view as listener (and as double-tap listener when a subclass
 * implements GestureDetector.OnDoubleTapListener).
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener {
    private final GestureDetector mGestureDetector;
    private Adapter mAdapter;
    private int mCurrent;
    private View mChild;
    private int mChildIndex = -1;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mGestureDetector = new GestureDetector(context, this);
    }

    public int getDisplayedViewIndex() {
        return this.mCurrent;
    }

    /**
     * Shows page i, kept within the adapter's range, and calls onMoveToChild when it changes.
     */
    public void setDisplayedViewIndex(int i) {
        int count = this.mAdapter == null ? 0 : this.mAdapter.getCount();
        i = Math.max(0, Math.min(i, count - 1));
        if (i != this.mCurrent) {
            this.mCurrent = i;
            onMoveToChild(i);
            requestLayout();
        }
    }

    /**
     * The view of the displayed page, or null before it is laid out.
     */
    public View getDisplayedView() {
        return this.mChildIndex == this.mCurrent ? this.mChild : null;
    }

    /**
     * Called when the displayed page changes.
     */
    protected void onMoveToChild(int i) {
    }

    public void smartMoveForwards() {
        // Steps to the next page at once, whereas MuPDF's ReaderView first scrolls through a
        // zoomed page.
        setDisplayedViewIndex(this.mCurrent + 1);
    }

    public void smartMoveBackwards() {
        setDisplayedViewIndex(this.mCurrent - 1);
    }

    /**
     * Lays the displayed page out anew.
     */
    public void refresh() {
        requestLayout();
    }

    /**
     * Gets the displayed page's view from the adapter again, so that it is drawn anew.
     */
    public void resetupChildren() {
        this.mChildIndex = -1;
        requestLayout();
    }

    @Override
    public Adapter getAdapter() {
        return this.mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.mAdapter = adapter;
        this.mCurrent = 0;
        this.mChild = null;
        this.mChildIndex = -1;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getDisplayedView();
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.mAdapter == null || this.mAdapter.getCount() == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (this.mChildIndex != this.mCurrent) {
            View view = this.mAdapter.getView(this.mCurrent, this.mChild, this);
            if (view != this.mChild) {
                removeAllViewsInLayout();
                addViewInLayout(view, 0, generateDefaultLayoutParams(), true);
            }
            this.mChild = view;
            this.mChildIndex = this.mCurrent;
        }
        this.mChild.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int x = (getWidth() - this.mChild.getMeasuredWidth()) / 2;
        int y = (getHeight() - this.mChild.getMeasuredHeight()) / 2;
        this.mChild.layout(x, y, x + this.mChild.getMeasuredWidth(), y + this.mChild.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Neither pans nor zooms, whereas MuPDF's ReaderView scrolls the page here.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings do not move to another page here, unlike MuPDF's ReaderView.
        return false;
    }
}
