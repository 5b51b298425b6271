/*
 * Retrofit interface that posts an ApiWrapper to the free reads endpoint; any response body is
 * discarded.
 */
package com.solreto.api;

import com.solreto.models.ApiWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FreeReadsApi {
    @POST("/api/v4/free_reads.json")
    Call<Void> createFreeRead(@Body ApiWrapper data);
}
