// Stand-in for Play Billing 1.x Purchase: the store service can't be had here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A purchase as the store describes it: its JSON (productId, purchaseToken, packageName,
 * autoRenewing) and the store's signature of that JSON.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return this.originalJson;
    }

    public String getPackageName() {
        return this.json.optString("packageName");
    }

    public String getPurchaseToken() {
        return this.json.optString("purchaseToken");
    }

    public String getSignature() {
        return this.signature;
    }

    public String getSku() {
        return this.json.optString("productId");
    }

    public boolean isAutoRenewing() {
        return this.json.optBoolean("autoRenewing");
    }

    /**
     * The answer of BillingClient.queryPurchases.
     */
    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        /**
         * Carries only the list, whereas Play Billing's PurchasesResult also has a response code.
         */
        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return this.purchasesList;
        }
    }
}
