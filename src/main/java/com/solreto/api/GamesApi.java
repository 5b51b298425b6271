/*
 * Retrofit interface with a single GET that returns the Games model.
 */
package com.solreto.api;

import com.solreto.models.Games;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GamesApi {
    @GET("/api/v4/games.json")
    Call<Games> getGames();
}
