package com.solreto.models;

import java.util.Date;

/**
 * One issue with hits; the id is the issue id.
 */
public class SearchResult implements Identifiable {
    private int count;
    private int id;
    private String imageUrl;
    private Date publishedAt;
    private String title;

    public int getCount() {
        return this.count;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public Date getPublishedAt() {
        return this.publishedAt;
    }

    public String getTitle() {
        return this.title;
    }
}
