// Stand-in for Play Billing 1.x BillingClientStateListener: the store service can't be had here.
package com.android.billingclient.api;

/**
 * Told when BillingClient.startConnection has finished.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
