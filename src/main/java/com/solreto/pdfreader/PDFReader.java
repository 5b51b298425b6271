/*
 * PDF viewer built on MuPDF's ReaderView that loads a document, shows its pages with tappable
 * items and searches their text. setDocument reads the whole file into memory, wraps it in a
 * PageRenderer held in core and installs a PageAdapter carrying the page items; goToPage, search
 * and getPageCount do nothing or return 0 while core is null. Page changes reach the registered
 * listeners as 1-based numbers, while the view counts from 0. A tap goes first to an item under
 * the finger, then to the page-turning edge zones, then to the centre listener. Search hits live
 * in the shared SearchTaskResult, which search, clearSearch and release update.
 */
package com.solreto.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Adapter;

import com.artifex.mupdf.viewer.ReaderView;
import com.artifex.mupdf.viewer.SearchTask;
import com.artifex.mupdf.viewer.SearchTaskResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class PDFReader extends ReaderView implements GestureDetector.OnDoubleTapListener {
    /**
     * Null until setDocument loads a document and null again after release; renderPage needs it
     * set.
     */
    public PageRenderer core;
    private int edgeWidth;
    private ArrayList<OnPageChangedListener> pageListeners = new ArrayList<>();
    private SearchTask searchTask;
    private OnTapListener tapListener;

    public interface OnPageChangedListener {
        /**
         * Receives the new page as a 1-based number.
         */
        void onPageChanged(int i);
    }

    public interface OnTapListener {
        boolean onCenterTap();

        boolean onItemDoubleTap(PageItem pageItem);

        boolean onItemTap(PageItem pageItem);
    }

    /**
     * FORWARD searches with an increment of 1 and BACKWARD with -1.
     */
    public enum Direction {
        FORWARD,
        BACKWARD
    }

    public PDFReader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initEdgeWidth();
    }

    // Width of the side areas that turn the page on tap: xdpi, at least 100 and at most a fifth of the screen.
    private void initEdgeWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // For xdpi 320 on a screen 1080 pixels wide the width becomes min(max(320, 100), 216) =
        // 216. The cap is applied after the minimum, so on a screen 400 pixels wide the width ends
        // at 80, below 100.
        this.edgeWidth = (int) displayMetrics.xdpi;
        if (this.edgeWidth < 100) {
            this.edgeWidth = 100;
        }
        int screenWidth = displayMetrics.widthPixels;
        if (this.edgeWidth > screenWidth / 5) {
            this.edgeWidth = screenWidth / 5;
        }
    }

    private PageRenderer readDocument(String uri) {
        String message;
        // The string is parsed as a Uri and opened through the ContentResolver. The stream is
        // closed however the reading ends.
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(Uri.parse(uri))) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Copies the stream into memory in 16 KiB chunks, because PageRenderer is built from a
            // byte array.
            byte[] buffer = new byte[16384];
            while (true) {
                int read = inputStream.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.flush();
            return new PageRenderer(byteArrayOutputStream.toByteArray(), "application/pdf");
        } catch (OutOfMemoryError e) {
            message = "Out of memory during buffer reading";
        } catch (Exception e) {
            message = "Exception reading from stream: " + e;
        }
        Log.d("ERROR", message);
        return null;
    }

    public void addPageListener(OnPageChangedListener onPageChangedListener) {
        this.pageListeners.add(onPageChangedListener);
    }

    public void clearSearch() {
        SearchTaskResult.set(null);
        refresh();
    }

    /**
     * Needs a loaded document, because core is used without a null check.
     */
    public Bitmap renderPage(int pageNumber, int width, int height) {
        return this.core.renderBitmap(pageNumber, width, height);
    }

    public void goToPage(int page) {
        if (this.core == null) {
            return;
        }
        // Takes a 1-based page. Values below 1 become 1, and values past the page count become
        // the last page. The page is then shown at index page minus one.
        if (page < 1) {
            page = 1;
        } else if (page > this.core.countPages()) {
            page = this.core.countPages();
        }
        int displayedViewIndex = getDisplayedViewIndex();
        int index = page - 1;
        // In a 10-page document goToPage(15) becomes page 10 and index 9, and if index 9 is
        // already shown nothing is set.
        if (displayedViewIndex != index) {
            setDisplayedViewIndex(index);
        }
    }

    /**
     * Frees the adapter's bitmap, destroys the core and drops both the search task and the shared
     * result, leaving core null as it was before the first setDocument.
     */
    public void release() {
        if (getAdapter() != null && (getAdapter() instanceof PageAdapter)) {
            ((PageAdapter) getAdapter()).releaseBitmaps();
        }
        if (this.core != null) {
            this.core.onDestroy();
            this.core = null;
        }
        this.searchTask = null;
        SearchTaskResult.set(null);
    }

    public void stopSearch() {
        if (this.searchTask != null) {
            this.searchTask.stop();
        }
    }

    public boolean setDocument(String uri, ArrayList<? extends PageItem> items) {
        this.core = readDocument(uri);
        // A search task searches the core it was made with, so a new document needs a new one.
        stopSearch();
        this.searchTask = null;
        if (this.core != null) {
            PageAdapter pageAdapter = new PageAdapter(getContext(), this.core);
            // The items are handed to the adapter before it is installed, so they are present
            // whenever page views are built.
            pageAdapter.setItems(items);
            setAdapter(pageAdapter);
            return true;
        }
        Log.d("ERROR", "CORE IS NULL");
        return false;
    }

    public void search(String text, Direction direction) {
        // Without a document there is nothing to search.
        if (this.core == null) {
            return;
        }
        // The search task is bound to the core present at that moment; setDocument and release
        // drop it.
        if (this.searchTask == null) {
            this.searchTask = new SearchTask(getContext(), this.core) {
                
                @Override
                protected void onTextFound(SearchTaskResult result) {
                    // A hit is stored in the shared result, the view jumps to its page and the
                    // children are rebuilt so the pages redraw with it.
                    SearchTaskResult.set(result);
                    PDFReader.this.setDisplayedViewIndex(result.pageNumber);
                    PDFReader.this.resetupChildren();
                }
            };
        }
        int displayedViewIndex = getDisplayedViewIndex();
        SearchTaskResult current = SearchTaskResult.get();
        // The search starts from the shown page and the page of the last hit, or -1 when there is
        // none, so showing index 4 with the last hit on 4 and FORWARD gives go(text, 1, 4, 4).
        int resultPage = current != null ? current.pageNumber : -1;
        int increment = direction == Direction.FORWARD ? 1 : -1;
        this.searchTask.go(text, increment, displayedViewIndex, resultPage);
        refresh();
    }

    public int getCurrentPage() {
        return getDisplayedViewIndex() + 1;
    }

    public int getPageCount() {
        return this.core == null ? 0 : this.core.countPages();
    }

    @Override
    protected void onMoveToChild(int i) {
        super.onMoveToChild(i);
        // Listeners get 1-based pages, so moving to child 0 reports page 1.
        for (OnPageChangedListener listener : this.pageListeners) {
            listener.onPageChanged(i + 1);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        AnnotatedPageView annotatedPageView = (AnnotatedPageView) getDisplayedView();
        if (annotatedPageView == null) {
            return false;
        }
        PageItem item = annotatedPageView.findAnnotationAt(motionEvent.getX(), motionEvent.getY());
        // A double tap is consumed only when it hits an item and the listener returns true.
        if (item != null && this.tapListener != null) {
            return this.tapListener.onItemDoubleTap(item);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        AnnotatedPageView annotatedPageView = (AnnotatedPageView) getDisplayedView();
        if (annotatedPageView == null) {
            return false;
        }
        PageItem item = annotatedPageView.findAnnotationAt(motionEvent.getX(), motionEvent.getY());
        // The tap falls through to the edge zones when no item is hit, no listener is set or the
        // listener declines the item. With a width of 1080 and edgeWidth 216, x 100 moves back, x
        // 900 moves forward because 900 > 864, and x 500 goes to onCenterTap.
        if (item == null || this.tapListener == null || !this.tapListener.onItemTap(item)) {
            if (motionEvent.getX() < this.edgeWidth) {
                super.smartMoveBackwards();
            } else if (motionEvent.getX() > super.getWidth() - this.edgeWidth) {
                super.smartMoveForwards();
            } else if (this.tapListener != null) {
                this.tapListener.onCenterTap();
            }
        }
        // The tap is never reported as consumed, whatever was done with it.
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The adapter that is replaced releases its shared bitmap.
        if (!(getAdapter() == null || adapter == getAdapter() || !(getAdapter() instanceof PageAdapter))) {
            ((PageAdapter) getAdapter()).releaseBitmaps();
        }
        super.setAdapter(adapter);
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.tapListener = onTapListener;
    }
}
