package com.solreto.models;

public class AuthToken {
    private String token;
    /**
     * Null for an anonymous token.
     */
    private User user;

    public AuthToken(String str, User user2) {
        this.token = str;
        this.user = user2;
    }

    public String getToken() {
        return this.token;
    }

    public User getUser() {
        return this.user;
    }
}
