package com.solreto.models;

public class LoginWithSubscription {
    private String name;
    private String subscriptionId;

    public LoginWithSubscription(String subscriptionId, String name) {
        this.subscriptionId = subscriptionId;
        this.name = name;
    }
}
