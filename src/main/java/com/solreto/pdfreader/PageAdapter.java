/*
 * Supplies MuPDF's ReaderView with one AnnotatedPageView per page, each drawing into a single
 * shared bitmap and showing the page items whose pageNumber matches. Page sizes come from the core
 * in the background the first time a page is shown and are then cached by 0-based index, so later
 * views of that page draw at once. items start as an empty list, so views built before setItems
 * show no items.
 */
package com.solreto.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.artifex.mupdf.viewer.MuPDFCore;

import java.util.ArrayList;

public class PageAdapter extends com.artifex.mupdf.viewer.PageAdapter {
    private final Context context;
    private final MuPDFCore core;
    /**
     * One bitmap is shared by every page view this adapter creates. It is replaced only when the
     * container size changes, and releaseBitmaps() recycles it.
     */
    private Bitmap pageBitmap;
    /**
     * Page sizes keyed by 0-based page index, filled in as the background lookups finish.
     */
    private final SparseArray<PointF> pageSizes = new SparseArray<>();
    private ArrayList<? extends PageItem> items = new ArrayList<>();

    public PageAdapter(Context context, MuPDFCore core) {
        super(context, core);
        this.context = context;
        this.core = core;
    }

    /**
     * Takes a 0-based index and matches items by their 1-based pageNumber, so index 0 collects the
     * items on page 1. The whole list is scanned on each call.
     */
    private ArrayList<PageItem> itemsOnPage(int i) {
        ArrayList<PageItem> pageItems = new ArrayList<>();
        for (PageItem pageItem : this.items) {
            if (pageItem.getPageNumber() == i + 1) {
                pageItems.add(pageItem);
            }
        }
        return pageItems;
    }

    @Override
    public void releaseBitmaps() {
        if (this.pageBitmap != null) {
            this.pageBitmap.recycle();
        }
        // Nulling the field makes the next getView create a fresh bitmap instead of reusing the
        // recycled one.
        this.pageBitmap = null;
    }

    @Override
    public int getCount() {
        return this.core.countPages();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so each page has its own.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A new bitmap is made only when none exists or the container size has changed, for
            // example from 1080x1920 to 1920x1080.
            if (this.pageBitmap == null || this.pageBitmap.getWidth() != viewGroup.getWidth() || this.pageBitmap.getHeight() != viewGroup.getHeight()) {
                this.pageBitmap = Bitmap.createBitmap(viewGroup.getWidth(), viewGroup.getHeight(), Bitmap.Config.ARGB_8888);
            }
            view = new AnnotatedPageView(this.context, this.core, new Point(viewGroup.getWidth(), viewGroup.getHeight()), this.pageBitmap);
        }
        final AnnotatedPageView annotatedPageView = (AnnotatedPageView) view;
        PointF pointF = this.pageSizes.get(i);
        if (pointF != null) {
            annotatedPageView.showPageWithAnnotations(i, pointF, itemsOnPage(i));
        } else {
            annotatedPageView.blank(i);
            AsyncTask<Void, Void, PointF> task = new AsyncTask<Void, Void, PointF>() {
                @Override
                protected PointF doInBackground(Void... params) {
                    return PageAdapter.this.core.getPageSize(i);
                }

                @Override
                protected void onPostExecute(PointF pointF) {
                    super.onPostExecute(pointF);
                    PageAdapter.this.pageSizes.put(i, pointF);
                    // The view may have been recycled for another page meanwhile.
                    if (annotatedPageView.getPage() == i) {
                        annotatedPageView.showPageWithAnnotations(i, pointF, PageAdapter.this.itemsOnPage(i));
                    }
                }
            };
            task.execute((Void) null);
        }
        return annotatedPageView;
    }

    public void setItems(ArrayList<? extends PageItem> items) {
        this.items = items;
    }
}
