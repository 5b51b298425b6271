/*
 * Retrofit interface for publications, listed or by id, and for their groups.
 */
package com.solreto.api;

import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.ArrayList;

public interface PublicationApi {
    /**
     * The group collection is the one type the unwrap factory in ApiClient leaves with its "data"
     * key intact.
     */
    @GET("/api/v4/publication_groups.json")
    Call<PublicationGroup.Collection> getPublicationGroups();

    @GET("/api/v4/publications.json")
    Call<ArrayList<Publication>> getPublications();

    @GET("/api/v4/publications/{id}.json")
    Call<Publication> getPublication(@Path("id") int id);
}
