/*
 * Retrofit interface for the paged list of purchased magazines.
 */
package com.solreto.api;

import com.solreto.models.Magazine;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface PurchasesApi {
    /**
     * The path has no leading slash, so it is resolved against the base URL's own path.
     */
    @GET("api/v4/purchases.json")
    Call<ArrayList<Magazine>> getPurchases(@Query("page") int page);
}
