package com.solreto.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A downloaded issue, stored by MagazineStorage. The natural order puts the newest download first.
 */
public class Download implements Identifiable, Comparable<Download>, Serializable {
    private String description;
    private Date downloadedAt;
    private int id;
    private String imageUrl;
    private String name;
    private Product product;
    private int version;

    /**
     * The download time is set to now.
     */
    public Download(int id, int version, String name, String description, String imageUrl, Product product) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.product = product;
        this.downloadedAt = new Date();
    }

    @Override
    public int compareTo(Download download) {
        return download.downloadedAt.compareTo(this.downloadedAt);
    }

    public String getDescription() {
        return this.description;
    }

    public Date getDownloadedAt() {
        return this.downloadedAt;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getName() {
        return this.name;
    }

    public boolean hasProduct() {
        return this.product != null;
    }

    /**
     * True when the magazine has a newer version than the one downloaded, or when the stored copy is
     * the preview of an issue that has since been bought (or the other way round).
     */
    public boolean requiresUpdate(Magazine magazine) {
        return this.version < magazine.getVersion() || hasProduct() != magazine.hasProduct();
    }
}
