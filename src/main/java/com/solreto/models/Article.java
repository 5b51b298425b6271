/*
 * Article area on a magazine page, offered to the PDF reader as a PageItem with only a page number
 * and a rectangle filled in; getUrl turns the stored link into one carrying access parameters.
 */
package com.solreto.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.solreto.auth.AuthHelper;
import com.solreto.pdfreader.PageItem;
import com.keepinmind.altoadige.R;

import java.io.Serializable;

public class Article implements PageItem, Serializable {
    private float height;
    private int pageNumber;
    private String url;
    private float width;
    private float x;
    private float y;

    @Override
    public int getColor() {
        return 0;
    }

    public int getId() {
        return this.pageNumber;
    }

    @Override
    public Bitmap getImage() {
        return null;
    }

    @Override
    public int getPageNumber() {
        return this.pageNumber;
    }

    @Override
    public String getPreviewText() {
        return null;
    }

    @Override
    public RectF getRect() {
        // The rectangle runs from (x, y) to (x + width, y + height), so for x 10, y 20, width 100
        // and height 50 it is (10, 20, 110, 70).
        return new RectF(this.x, this.y, this.x + this.width, this.y + this.height);
    }

    public String getUrl(Context context) {
        // A '?' is always added, so url must not already hold a query string.
        return String.format("%s?app_key=%s&token=%s", url, context.getString(R.string.app_key), AuthHelper.getToken(context));
    }

    @Override
    public float getX() {
        return 0.0f;
    }

    @Override
    public float getY() {
        return 0.0f;
    }
}
