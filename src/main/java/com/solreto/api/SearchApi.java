/*
 * Retrofit interface for page search across all publications or within one; both methods call the
 * same path.
 */
package com.solreto.api;

import com.solreto.models.SearchResults;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SearchApi {
    /**
     * Null strings leave out their query parameter, while page and publication_id are always sent.
     * The relative path is resolved against the base URL's path.
     */
    @GET("api/v4/pages/search.json")
    Call<SearchResults> searchPages(@Query("page") int page, @Query("q") String query, @Query("order_by") String sortField, @Query("order_way") String sortOrder, @Query("date") String date);

    @GET("api/v4/pages/search.json")
    Call<SearchResults> searchPublicationPages(@Query("publication_id") int id, @Query("page") int page, @Query("q") String query, @Query("order_by") String sortField, @Query("order_way") String sortOrder, @Query("date") String date);
}
