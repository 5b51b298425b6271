/*
 * Retrofit interface that lists in-app subscriptions and reports completed purchases as form
 * posts.
 */
package com.solreto.api;

import com.solreto.models.Subscription;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import java.util.ArrayList;

public interface PurchaseApi {
    @GET("/api/v4/in_app_subscriptions.json")
    Call<ArrayList<Subscription>> getInAppSubscriptions();

    /**
     * FormUrlEncoded sends each field as a data[...] form pair in the request body rather than as
     * JSON, so these bodies do not go through Gson.
     */
    @POST("/api/v4/google_purchases.json")
    @FormUrlEncoded
    Call<Void> createGooglePurchase(@Field("data[magazine_id]") String magazineId, @Field("data[purchase]") String purchase, @Field("data[signature]") String signature);

    /**
     * A null magazineId leaves that field out of the form entirely.
     */
    @POST("/api/v4/in_app_purchases.json")
    @FormUrlEncoded
    Call<Void> createInAppPurchase(@Field("data[sku]") String sku, @Field("data[purchase_token]") String purchaseToken, @Field("data[package_name]") String packageName, @Field("data[magazine_id]") Integer magazineId);
}
