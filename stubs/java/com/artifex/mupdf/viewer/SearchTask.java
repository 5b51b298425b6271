// Stand-in for the MuPDF Android viewer's SearchTask, which can't be had here.
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

/**
 * Searches a document page by page in the background and reports the first page with hits.
 */
public abstract class SearchTask {
    private final MuPDFCore core;
    private AsyncTask<Void, Void, SearchTaskResult> task;

    public SearchTask(Context context, MuPDFCore core) {
        this.core = core;
    }

    /**
     * Called on the main thread with the first page, in the search direction, that holds the text.
     */
    protected abstract void onTextFound(SearchTaskResult result);

    /**
     * Searches text from displayPage when searchPage is -1, else from searchPage + direction
     * (1 forwards, -1 backwards). A search still running is stopped first.
     */
    public void go(final String text, final int direction, int displayPage, int searchPage) {
        stop();
        final int startPage = searchPage == -1 ? displayPage : searchPage + direction;
        this.task = new AsyncTask<Void, Void, SearchTaskResult>() {
            @Override
            protected SearchTaskResult doInBackground(Void... params) {
                int count = core.countPages();
                for (int page = startPage; page >= 0 && page < count && !isCancelled(); page += direction) {
                    RectF[] boxes = core.searchPage(page, text);
                    if (boxes.length > 0) {
                        return new SearchTaskResult(text, page, boxes);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(SearchTaskResult result) {
                // Nothing is reported when no page holds the text, whereas MuPDF's SearchTask
                // shows a progress dialog and a not-found message.
                if (result != null) {
                    onTextFound(result);
                }
            }
        };
        this.task.execute();
    }

    public void stop() {
        if (this.task != null) {
            this.task.cancel(false);
            this.task = null;
        }
    }
}
