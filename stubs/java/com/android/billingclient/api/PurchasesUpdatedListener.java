// Stand-in for Play Billing 1.x PurchasesUpdatedListener: the store service can't be had here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Told how a billing flow ended; purchases is null when it ended without one.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
