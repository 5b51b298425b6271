package com.solreto.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class RefreshPushTokenService extends FirebaseMessagingService {
    @Override
    public void r(String token) {
        // Uses the application context, so the async callback keeps no service reference.
        super.r(token);
        RegisterPushTokenService.registerToken(getApplicationContext(), token);
    }
}
