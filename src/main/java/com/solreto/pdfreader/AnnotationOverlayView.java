/*
 * Draws each annotation that carries an image as a coloured circle, with the image centred on it
 * and optional preview text on top. Positions are percentages of the canvas size, and annotations
 * without an image are skipped. setAnnotations replaces the list and invalidates the view to
 * trigger a redraw. sourceRect and destRect are reused for every annotation instead of being
 * allocated on each draw.
 */
package com.solreto.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class AnnotationOverlayView extends View {
	private ArrayList<PageItem> annotations;
	private Rect sourceRect = new Rect();
	private Rect destRect = new Rect();
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint labelPaint;

	public AnnotationOverlayView(Context context) {
		super(context);

		// The label size is 10 sp converted to pixels for the current display, so it follows the
		// user's font scale.
		float textSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 10, getResources()
						.getDisplayMetrics());

		labelPaint = new Paint();
		labelPaint.setARGB(255, 255, 255, 255);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(textSize);
	}

	public ArrayList<PageItem> getAnnotations() {
		return annotations;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (annotations == null)
			return;

		for (PageItem annot : annotations) {
			if (annot.getImage() == null)
				continue;

			int width = annot.getImage().getWidth();
			int centerX = Math.round(canvas.getWidth() * (annot.getX() / 100f));
			int centerY = Math
					.round(canvas.getHeight() * (annot.getY() / 100f));

			// The source is a square from the bitmap's top-left corner with a side equal to the
			// image width, so a taller image is cropped at the bottom.
			sourceRect.left = 0;
			sourceRect.top = 0;
			sourceRect.right = width;
			sourceRect.bottom = width;

			destRect.left = centerX - width / 2;
			destRect.top = centerY - width / 2;
			destRect.right = centerX + width / 2;
			destRect.bottom = centerY + width / 2;

			fillPaint.setColor(annot.getColor());
			// The radius is 1.5 times half the width, and the half uses integer division; a width
			// of 41 gives 20 * 1.5 = 30.
			canvas.drawCircle(centerX, centerY, width / 2 * 1.5f, fillPaint);

			canvas.drawBitmap(annot.getImage(), sourceRect, destRect, null);

			if (annot.getPreviewText() != null) {
				if (!annot.getPreviewText().isEmpty()) {
					// The text is shifted right and down from the centre by 10% and 13% of the
					// image width.
					canvas.drawText(
							annot.getPreviewText(),
							centerX + width * 0.10f,
							centerY + width * 0.13f,
							labelPaint
					);
				}
			}
		}
	}

	public void setAnnotations(ArrayList<PageItem> annotations) {
		this.annotations = annotations;
		invalidate();
	}
}
