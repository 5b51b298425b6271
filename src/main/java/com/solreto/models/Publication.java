package com.solreto.models;

import java.io.Serializable;

public class Publication implements Identifiable, Serializable {
    private boolean archiveEnabled;
    private int archiveStartYear;
    private int id;
    private String imageUrl;
    private String name;

    public int getArchiveStartYear() {
        return this.archiveStartYear;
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

    public boolean isArchiveEnabled() {
        return this.archiveEnabled;
    }
}
