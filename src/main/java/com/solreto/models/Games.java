package com.solreto.models;

public class Games {
    private boolean promoted;
    private String url;

    public String getUrl() {
        return this.url;
    }

    public boolean isPromoted() {
        return this.promoted;
    }
}
