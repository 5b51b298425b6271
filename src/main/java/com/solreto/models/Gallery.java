package com.solreto.models;

/**
 * One gallery page: an image URL and its caption.
 */
public interface Gallery {
    String getDescription();

    String getUrl();
}
