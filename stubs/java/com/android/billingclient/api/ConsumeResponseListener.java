// Stand-in for Play Billing 1.x ConsumeResponseListener: the store service can't be had here.
package com.android.billingclient.api;

/**
 * Told how BillingClient.consumeAsync ended.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
