// Stand-in for the MuPDF Android viewer's SearchTaskResult, which can't be had here.
package com.artifex.mupdf.viewer;

import android.graphics.RectF;

/**
 * Where a search found its text: the page and the hit boxes on it, in points. The latest
 * result is kept for the page views, which mark its boxes.
 */
public class SearchTaskResult {
    private static SearchTaskResult current;

    public final String txt;
    public final int pageNumber;
    public final RectF[] searchBoxes;

    public SearchTaskResult(String txt, int pageNumber, RectF[] searchBoxes) {
        this.txt = txt;
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public static SearchTaskResult get() {
        return current;
    }

    public static void set(SearchTaskResult result) {
        current = result;
    }
}
