package com.solreto.models;

/**
 * An item with a stable id, as listed by IdentifiableAdapter.
 */
public interface Identifiable {
    int getId();
}
