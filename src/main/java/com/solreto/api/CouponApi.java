/*
 * Retrofit interface that lists coupons or fetches one, with the id filling the {id} path segment.
 */
package com.solreto.api;

import com.solreto.models.Coupon;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.List;

public interface CouponApi {
    @GET("/api/v4/coupons.json")
    Call<List<Coupon>> getCoupons();

    @GET("/api/v4/coupons/{id}.json")
    Call<Coupon> getCoupon(@Path("id") int id);
}
