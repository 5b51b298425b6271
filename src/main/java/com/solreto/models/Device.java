package com.solreto.models;

import java.util.ArrayList;

/**
 * Push and automatic-download settings of this device. The id lists are never returned as null.
 */
public class Device {
    private ArrayList<Integer> downloadPublicationIds = new ArrayList<>();
    private ArrayList<Integer> publicationIds = new ArrayList<>();

    public ArrayList<Integer> getDownloadPublicationIds() {
        if (this.downloadPublicationIds == null) {
            this.downloadPublicationIds = new ArrayList<>();
        }
        return this.downloadPublicationIds;
    }

    public ArrayList<Integer> getPublicationIds() {
        if (this.publicationIds == null) {
            this.publicationIds = new ArrayList<>();
        }
        return this.publicationIds;
    }

    public void setDownloadPublicationIds(ArrayList<Integer> downloadPublicationIds) {
        this.downloadPublicationIds = downloadPublicationIds;
    }

    public void setPublicationIds(ArrayList<Integer> publicationIds) {
        this.publicationIds = publicationIds;
    }
}
