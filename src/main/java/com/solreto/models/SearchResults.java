package com.solreto.models;

import java.util.ArrayList;

public class SearchResults {
    private ArrayList<SearchResult> results;

    public ArrayList<SearchResult> getResults() {
        return this.results;
    }
}
