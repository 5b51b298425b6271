package com.solreto.api;

import com.solreto.models.SearchResults;

import f.q.f_2;
import f.q.t;

public interface SearchApi {
    /**
     * Both searches share this path. searchPublicationPages adds publication_id to the same set of
     * query values.
     */
    @f_2("api/v4/pages/search.json")
    f.b_2<SearchResults> searchPages(@t("page") int page, @t("q") String query, @t("order_by") String sortField, @t("order_way") String sortOrder, @t("date") String date);

    @f_2("api/v4/pages/search.json")
    f.b_2<SearchResults> searchPublicationPages(@t("publication_id") int id, @t("page") int page, @t("q") String query, @t("order_by") String sortField, @t("order_way") String sortOrder, @t("date") String date);
}
