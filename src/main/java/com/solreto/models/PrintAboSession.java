package com.solreto.models;

public class PrintAboSession {
    private String url;

    public String getUrl() {
        return this.url;
    }
}
