package com.solreto.models;

public class PasswordReset {
    private String email;

    public PasswordReset(String email) {
        this.email = email;
    }
}
