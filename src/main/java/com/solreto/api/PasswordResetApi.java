/*
 * Retrofit interface that posts an ApiWrapper body to request a password reset, without reading a
 * response body.
 */
package com.solreto.api;

import com.solreto.models.ApiWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PasswordResetApi {
    @POST("/api/v4/password_reset")
    Call<Void> resetPassword(@Body ApiWrapper params);
}
