// Stand-in for Play Billing 1.x BillingClient: a store service that can't be had here; it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Billing client without a store: setup succeeds, no purchase is owned, and every billing flow
 * ends without a purchase (BILLING_UNAVAILABLE). Listeners are answered on the main thread.
 * Only {@link #addTestPurchase(String, Purchase)}, which tests alone call, makes it hold one.
 */
public class BillingClient {
    /** Owned purchases by SKU type; filled only by tests. */
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    /** Response codes the stand-in reports. */
    public @interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the client then owns purchase as a purchase of skuType. queryPurchases(skuType)
     * lists it, a billing flow for its SKU ends with it, and consumeAsync of its token drops it.
     */
    public static synchronized void addTestPurchase(String skuType, Purchase purchase) {
        if (!testPurchases.containsKey(skuType)) {
            testPurchases.put(skuType, new ArrayList<Purchase>());
        }
        testPurchases.get(skuType).add(purchase);
    }

    /** For tests only: drops every purchase added by addTestPurchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    private static synchronized List<Purchase> ownedPurchases(String skuType) {
        List<Purchase> owned = testPurchases.get(skuType);
        return owned == null ? new ArrayList<Purchase>() : new ArrayList<>(owned);
    }

    /**
     * Answers OK on the main thread without binding to any store service, unlike Play Billing,
     * which connects to the Play Store before it reports setup.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Does nothing here, whereas Play Billing unbinds from the store service.
     */
    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ownedPurchases(skuType));
    }

    /**
     * Opens no purchase screen, unlike Play Billing, which shows the store's flow. It answers
     * BILLING_UNAVAILABLE at once unless a test purchase has this SKU.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : ownedPurchases(params.getSkuType())) {
            if (purchase.getSku().equals(params.getSku())) {
                bought.add(purchase);
            }
        }
        final int responseCode = bought.isEmpty() ? BillingResponse.BILLING_UNAVAILABLE : BillingResponse.OK;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(responseCode, bought.isEmpty() ? null : bought);
            }
        });
        return responseCode;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean consumed = false;
        synchronized (BillingClient.class) {
            for (List<Purchase> owned : testPurchases.values()) {
                for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(purchaseToken)) {
                        it.remove();
                        consumed = true;
                    }
                }
            }
        }
        final int responseCode = consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this.listener);
        }
    }
}
