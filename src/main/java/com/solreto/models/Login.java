package com.solreto.models;

public class Login {
    private String email;
    private String password;

    public Login(String str, String str2) {
        this.email = str;
        this.password = str2;
    }
}
