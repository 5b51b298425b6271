// Stand-in for the MuPDF Android viewer's PageAdapter, which can't be had here.
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of an adapter that makes one PageView per page of a document. Subclasses provide the
 * views.
 */
public abstract class PageAdapter extends BaseAdapter {
    /**
     * Keeps neither argument, and subclasses must make the views, whereas MuPDF's PageAdapter
     * makes the page views itself.
     */
    public PageAdapter(Context context, MuPDFCore core) {
    }

    /**
     * Releases the bitmaps the adapter keeps; the base keeps none.
     */
    public void releaseBitmaps() {
    }
}
