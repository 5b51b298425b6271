package com.solreto.models;

import java.util.List;

public class Subscription implements Identifiable {
    private String description;
    private int id;
    /**
     * The Play Store product id.
     */
    private String identifier;
    /**
     * Display text, shown as it is.
     */
    private String price;
    private List<Integer> publicationIds;

    public String getDescription() {
        return this.description;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getPrice() {
        return this.price;
    }

    public List<Integer> getPublicationIds() {
        return this.publicationIds;
    }
}
