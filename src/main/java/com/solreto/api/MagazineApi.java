/*
 * Retrofit interface for magazines: one by id, a paged list for a publication, and an archive
 * search filtered by publication, year, month and text.
 */
package com.solreto.api;

import com.solreto.models.Magazine;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface MagazineApi {
    @GET("/api/v4/magazines/{id}.json")
    Call<Magazine> getMagazine(@Path("id") int id);

    @GET("/api/v4/publications/{id}/magazines.json")
    Call<ArrayList<Magazine>> getPublicationMagazines(@Path("id") int id, @Query("page") int page, @Query("per_page") int perPage, @Query("padding") int padding);

    /**
     * The int parameters are always sent, while a null query string leaves the q parameter out of
     * the URL.
     */
    @GET("/api/v4/archive.json")
    Call<ArrayList<Magazine>> searchArchive(@Query("publication_id") int id, @Query("year") int year, @Query("month") int month, @Query("q") String query);
}
