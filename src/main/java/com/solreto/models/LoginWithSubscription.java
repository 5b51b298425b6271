package com.solreto.models;

public class LoginWithSubscription {
    private String name;
    private String subscriptionId;

    public LoginWithSubscription(String str, String str2) {
        this.subscriptionId = str;
        this.name = str2;
    }
}
