/*
 * Extends the MuPDF core with one call that renders a whole page into a new ARGB_8888 bitmap of
 * the requested size.
 */
package com.solreto.pdfreader;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.viewer.MuPDFCore;

public class PageRenderer extends MuPDFCore {
	public PageRenderer(byte[] data, String mimeType) {
		super(data, mimeType);
	}

	public Bitmap renderBitmap(int pageNumber, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// pageNumber is 1-based and drawPage takes a 0-based index, so page 1 renders index 0. The
		// patch covers the whole bitmap from its origin.
		drawPage(bitmap, pageNumber - 1, width, height, 0, 0, width, height, new Cookie());
		return bitmap;
	}
}
