/*
 * Extends the MuPDF page view with a child overlay that draws annotation markers over the page and
 * maps touch points back to the annotation under them. showPageWithAnnotations sets the page,
 * creates the overlay on its first call and hands it the list. onLayout stretches the overlay over
 * the whole view, and blank empties it. findAnnotationAt reads the overlay's list, so it returns
 * null until showPageWithAnnotations has run once. Annotation positions are percentages of the
 * view's measured size.
 */
package com.solreto.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.artifex.mupdf.viewer.MuPDFCore;
import com.artifex.mupdf.viewer.PageView;

import java.util.ArrayList;

public class AnnotatedPageView extends PageView {
	private AnnotationOverlayView overlay;

	public AnnotatedPageView(Context context, MuPDFCore core, Point base, Bitmap initial) {
		super(context, core, base, initial);
	}

	public void showPageWithAnnotations(int page, PointF size, ArrayList<PageItem> annotations) {
		super.setPage(page, size);

		// The overlay is created once and reused; later calls only swap its list, and that swap
		// also triggers a redraw.
		if (overlay == null) {
			overlay = new AnnotationOverlayView(mContext);
			addView(overlay);
		}

		overlay.setAnnotations(annotations);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		final int w = right - left;
		final int h = bottom - top;

		if (overlay != null) {
			// Child layout coordinates are relative to this view, so the overlay covers 0..w by
			// 0..h wherever the page sits in its parent.
			overlay.layout(0, 0, w, h);
		}
	}

	@Override
	public void blank(int page) {
		if (overlay != null) {
			// Empties the overlay before calling super.blank, so the previous annotations are not
			// shown.
			overlay.setAnnotations(new ArrayList<PageItem>());
		}

		super.blank(page);
	}

	@Override
	public void clearRenderError() {
		super.clearRenderError();
		if (overlay != null) {
			// Moves the overlay to the front of the child draw order after super.clearRenderError.
			overlay.bringToFront();
		}
	}

	@Override
	public void updateHq(boolean fromRenderingTask) {
		super.updateHq(fromRenderingTask);
	}

	public PageItem findAnnotationAt(float x, float y) {
		if (overlay == null)
			return null;

		// Converts the point from parent coordinates into this view's coordinates by subtracting
		// the view's left and top offsets.
		int rX = (int) x - getLeft();
		int rY = (int) y - getTop();

		for (PageItem annot : overlay.getAnnotations()) {
			Rect rect = new Rect();

			if (annot.getRect() != null) {
				// Rect fields are percentages from 0 to 100; for example, left 25 on an
				// 800-px-wide view gives 200.
				rect.left = Math.round(getMeasuredWidth() * (annot.getRect().left / 100f));
				rect.top = Math.round(getMeasuredHeight() * (annot.getRect().top / 100f));
				rect.right = Math.round(getMeasuredWidth() * (annot.getRect().right / 100f));
				rect.bottom = Math.round(getMeasuredHeight() * (annot.getRect().bottom / 100f));
			} else if(annot.getImage() != null) {
				// An image-only annotation gets a square hit box whose side is the image width,
				// centred on its x and y percentages; a 40-px image at 50% of 800 px gives
				// 380..420.
				int a = annot.getImage().getWidth() / 2;
				int centerX = Math.round(getMeasuredWidth() * (annot.getX() / 100f));
				int centerY = Math.round(getMeasuredHeight() * (annot.getY() / 100f));

				rect.left = centerX - a;
				rect.top = centerY - a;
				rect.right = centerX + a;
				rect.bottom = centerY + a;
			}

			// An annotation with neither a rect nor an image leaves the Rect empty, and an empty
			// Rect contains no point, so it never matches. The first match in list order wins.
			if (rect.contains(rX, rY)) {
				return annot;
			}
		}

		return null;
	}
}
