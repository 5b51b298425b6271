package com.solreto.models;

import java.io.Serializable;

public class Section implements Identifiable, Serializable {
    private int fromPage;
    private int id;
    private String name;
    private int toPage;

    public int getFromPage() {
        return this.fromPage;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getToPage() {
        return this.toPage;
    }
}
