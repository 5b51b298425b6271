/*
 * Coupon data with its locations, plus a builder for the URL of the coupon's web page.
 */
package com.solreto.models;

import android.content.Context;

import com.keepinmind.altoadige.R;

import java.util.List;

public class Coupon {
    private String description;
    private int id;
    private String imageUrl;
    private List<CouponLocation> locations;
    private String smallUrl;
    private String title;

    /**
     * Joins the service_host string with /api/v4/web/coupons/<id>.html, so id 7 gives the path
     * /api/v4/web/coupons/7.html; no app key or token is added.
     */
    public static String getWebUrl(Context context, int id) {
        return context.getString(R.string.service_host)+"/api/v4/web/coupons/" + id + ".html";
    }

    public String getDescription() {
        return this.description;
    }

    public int getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public List<CouponLocation> getLocations() {
        return this.locations;
    }

    public String getSmallUrl() {
        return this.smallUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public String getWebUrl(Context context) {
        return getWebUrl(context, this.id);
    }
}
