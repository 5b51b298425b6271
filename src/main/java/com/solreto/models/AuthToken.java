package com.solreto.models;

public class AuthToken {
    private String token;
    /**
     * Null for an anonymous token.
     */
    private User user;

    public AuthToken(String token, User user) {
        this.token = token;
        this.user = user;
    }

    public String getToken() {
        return this.token;
    }

    public User getUser() {
        return this.user;
    }
}
