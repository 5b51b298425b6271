/*
 * Retrofit interface that posts an ApiWrapper to create a voucher, discarding any response body.
 */
package com.solreto.api;

import com.solreto.models.ApiWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VoucherApi {
    @POST("/api/v4/vouchers.json")
    Call<Void> createVoucher(@Body ApiWrapper data);
}
