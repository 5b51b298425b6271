// Stand-in for Google Mobile Ads 19 AdSize: an ad service that can't be had here.
package com.google.android.gms.ads;

/**
 * Width and height of an ad in dp.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
