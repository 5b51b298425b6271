/*
 * Holds a styleable index and a one-entry attribute id array as constants.
 */
package com.solreto.pdfreader;

public final class AttrRes {
    public static final int previewHighlightColorIndex = R.styleable.roundrect_drawable_cornerRadius;

    public static final int[] attrs = new int[] { 2130969066 };
}
