/*
 * Gives a short name to the thumbnail page layout id, which is inflated for each thumbnail item.
 */
package com.solreto.pdfreader;

public final class LayoutRes {
    public static final int thumbnailLayout = R.layout.thumbnail_page;
}
