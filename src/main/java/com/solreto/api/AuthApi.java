/*
 * Retrofit interface for auth calls: two ways to post to the auth token endpoint, and one that
 * creates a PrintAboSession.
 */
package com.solreto.api;

import com.solreto.models.ApiWrapper;
import com.solreto.models.AuthToken;
import com.solreto.models.PrintAboSession;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthApi {
    /**
     * Posts with no body; createAuthToken hits the same path with an ApiWrapper body.
     */
    @POST("/api/v4/auth_tokens.json")
    Call<AuthToken> fetchAuthToken();

    @POST("/api/v4/auth_tokens.json")
    Call<AuthToken> createAuthToken(@Body ApiWrapper data);

    @POST("/api/v4/print_abo_sessions.json")
    Call<PrintAboSession> createPrintAboSession(@Body ApiWrapper params);
}
