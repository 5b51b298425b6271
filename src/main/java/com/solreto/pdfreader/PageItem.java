/*
 * Describes an item placed on a PDF page; pageNumber is 1-based, matching PageAdapter's filtering.
 */
package com.solreto.pdfreader;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface PageItem {
    int getColor();

    Bitmap getImage();

    int getPageNumber();

    String getPreviewText();

    RectF getRect();

    float getX();

    float getY();
}
