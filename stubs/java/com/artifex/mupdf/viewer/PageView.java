// Stand-in for the MuPDF Android viewer's PageView, which can't be had here.
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.mupdf.fitz.Cookie;

/**
 * View of one page: the page fitted into the parent size, drawn at once into a bitmap shown by
 * a child ImageView, with the boxes of the current search result marked on it.
 */
public class PageView extends ViewGroup {
    protected final Context mContext;
    private final MuPDFCore mCore;
    private final Point mParentSize;
    private final ImageView mImage;
    private int mPage;
    private PointF mSize;

    /**
     * sharedHqBm is not used: each page view draws into a bitmap of its own page size.
     */
    public PageView(Context context, MuPDFCore core, Point parentSize, Bitmap sharedHqBm) {
        super(context);
        this.mContext = context;
        this.mCore = core;
        this.mParentSize = parentSize;
        this.mImage = new ImageView(context);
        this.mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(this.mImage);
        setBackgroundColor(Color.WHITE);
    }

    public int getPage() {
        return this.mPage;
    }

    /**
     * Shows nothing while page waits for its size.
     */
    public void blank(int page) {
        this.mPage = page;
        this.mSize = null;
        this.mImage.setImageBitmap(null);
        requestLayout();
    }

    /**
     * Draws page, whose size in points is size, fitted into the parent size.
     */
    public void setPage(int page, PointF size) {
        this.mPage = page;
        this.mSize = size;
        requestLayout();
        Point fitted = fittedSize();
        Bitmap bitmap = Bitmap.createBitmap(fitted.x, fitted.y, Bitmap.Config.ARGB_8888);
        try {
            // Draws at once on the calling thread, unlike MuPDF's PageView, which draws in a
            // background task.
            this.mCore.drawPage(bitmap, page, fitted.x, fitted.y, 0, 0, fitted.x, fitted.y, new Cookie());
        } catch (RuntimeException e) {
            // A page that cannot be drawn (e.g. after the core was destroyed) stays blank.
            return;
        }
        markSearchBoxes(bitmap, fitted.x / size.x);
        this.mImage.setImageBitmap(bitmap);
    }

    /**
     * Nothing to clear: a page that fails to draw is left blank.
     */
    public void clearRenderError() {
    }

    /**
     * Nothing to update: the page is always drawn at full resolution.
     */
    public void updateHq(boolean update) {
    }

    private void markSearchBoxes(Bitmap bitmap, float scale) {
        SearchTaskResult result = SearchTaskResult.get();
        if (result == null || result.pageNumber != this.mPage) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(0x5533AAFF);
        Canvas canvas = new Canvas(bitmap);
        for (RectF box : result.searchBoxes) {
            canvas.drawRect(box.left * scale, box.top * scale, box.right * scale, box.bottom * scale, paint);
        }
    }

    /**
     * The page size scaled to fit the parent size, or the parent size while the page size is
     * unknown.
     */
    private Point fittedSize() {
        if (this.mSize == null) {
            return new Point(this.mParentSize.x, this.mParentSize.y);
        }
        float scale = Math.min(this.mParentSize.x / this.mSize.x, this.mParentSize.y / this.mSize.y);
        return new Point(Math.max(1, (int) (this.mSize.x * scale)), Math.max(1, (int) (this.mSize.y * scale)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point fitted = fittedSize();
        setMeasuredDimension(fitted.x, fitted.y);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(fitted.x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(fitted.y, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.mImage.layout(0, 0, right - left, bottom - top);
    }
}
