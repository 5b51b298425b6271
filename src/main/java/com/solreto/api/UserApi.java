/*
 * Retrofit interface that reads the current user and updates it with a PATCH carrying an
 * ApiWrapper body; both calls return User.
 */
package com.solreto.api;

import com.solreto.models.ApiWrapper;
import com.solreto.models.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;

public interface UserApi {
    @GET("/api/v4/user.json")
    Call<User> getUser();

    @PATCH("/api/v4/user.json")
    Call<User> updateUser(@Body ApiWrapper data);
}
