/*
 * Gives the thumbnail border-width dimension resource ids shorter names, which the thumbnail
 * adapter uses.
 */
package com.solreto.pdfreader;

public final class DimenRes {
    public static final int thinBorderWidth = R.dimen.thumbnail_page_thinBorderWidth;
    public static final int thickBorderWidth = R.dimen.thumbnail_page_thickBorderWidth;
}
