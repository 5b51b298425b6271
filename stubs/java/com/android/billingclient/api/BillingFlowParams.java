// Stand-in for Play Billing 1.x BillingFlowParams: the store service can't be had here.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * What a billing flow should buy: a SKU of a type ("inapp" or "subs"), replacing old SKUs.
 */
public class BillingFlowParams {
    private String sku;
    private String skuType;
    private ArrayList<String> oldSkus;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return this.sku;
    }

    public String getSkuType() {
        return this.skuType;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.params.skuType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            this.params.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return this.params;
        }
    }
}
