/*
 * Retrofit interface for posts: a paged list, a single post by id, and deleting a post by id.
 */
package com.solreto.api;

import com.solreto.models.News;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface NewsApi {
    @GET("/api/v4/posts.json")
    Call<ArrayList<News>> getNewsPage(@Query("page") int page, @Query("per_page") int perPage);

    @GET("/api/v4/posts/{id}.json")
    Call<News> getNews(@Path("id") int id);

    /**
     * Void means any response body is discarded, so only the status tells success.
     */
    @DELETE("/api/v4/posts/{id}.json")
    Call<Void> deletePost(@Path("id") int id);
}
