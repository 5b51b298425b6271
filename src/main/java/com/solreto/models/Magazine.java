/*
 * Magazine issue with its annexes, product and publication data, plus builders for its server
 * URLs. Each builder joins the service_host string with a path under /api/v4/magazines/<id> and
 * adds app_key and token query parameters. The token is read through AuthHelper on every call, so
 * a URL reflects the token held at that moment. getPdfUrl prefers a stored PDF link over the built
 * one.
 */
package com.solreto.models;

import android.content.Context;

import com.solreto.auth.AuthHelper;
import com.keepinmind.altoadige.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Magazine implements Identifiable, Serializable {
    private ArrayList<Magazine> annexes;
    private String description;
    private String imageUrl;
    private String name;
    private String pdfUrl;
    private Product product;
    private int publicationId;
    private Date publishedOn;
    private int version;
    private int id;

    /**
     * Only the id is set here; the other fields keep their default null or 0 values.
     */
    public Magazine(int id) {
        this.id = id;
    }

    public ArrayList<Magazine> getAnnexes() {
        return this.annexes;
    }

    public String getArticlesUrl(Context context) {
        // For id 42 this gives <host>/api/v4/magazines/42/areas.json?app_key=...&token=..., and
        // the other builders differ only in the path segment after the id.
        return String.format(context.getString(R.string.service_host)+"/api/v4/magazines/%s/areas.json?app_key=%s&token=%s", Integer.toString(this.id), context.getString(R.string.app_key), AuthHelper.getToken(context));
    }

    public String getButtonsUrl(Context context) {
        return String.format(context.getString(R.string.service_host)+"/api/v4/magazines/%s/buttons.json?app_key=%s&token=%s", Integer.toString(this.id), context.getString(R.string.app_key), AuthHelper.getToken(context));
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getJsonUrl(Context context) {
        return String.format(context.getString(R.string.service_host)+"/api/v4/magazines/%s.json?app_key=%s&token=%s", Integer.toString(this.id), context.getString(R.string.app_key), AuthHelper.getToken(context));
    }

    public String getName() {
        return this.name;
    }

    public String getPdfUrl(Context context) {
        // A stored pdfUrl is returned unchanged, without app_key or token; only the built fallback
        // carries them.
        if (this.pdfUrl != null) {
            return this.pdfUrl;
        }
        return String.format(context.getString(R.string.service_host)+"/api/v4/magazines/%s.pdf?app_key=%s&token=%s", Integer.toString(this.id), context.getString(R.string.app_key), AuthHelper.getToken(context));
    }

    public Product getProduct() {
        return this.product;
    }

    public int getPublicationId() {
        return this.publicationId;
    }

    public Date getPublishedOn() {
        return this.publishedOn;
    }

    public String getSectionsUrl(Context context) {
        return String.format(context.getString(R.string.service_host)+"/api/v4/magazines/%s/sections.json?app_key=%s&token=%s", Integer.toString(this.id), context.getString(R.string.app_key), AuthHelper.getToken(context));
    }

    public int getVersion() {
        return this.version;
    }

    public boolean hasProduct() {
        // True when the issue came with a product, which getProduct then returns.
        return this.product != null;
    }
}
