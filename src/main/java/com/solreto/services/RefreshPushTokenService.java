/*
 * Sends each newly issued push token to the server through RegisterPushTokenService.registerToken,
 * using the application context.
 */
package com.solreto.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class RefreshPushTokenService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        RegisterPushTokenService.registerToken(getApplicationContext(), token);
    }
}
