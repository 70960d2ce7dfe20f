// Stand-in for Google Play Billing's BillingFlowParams, under the member names the app calls
// (see BillingClient).
package com.android.billingclient.api;

public class BillingFlowParams {
    final String sku;

    private BillingFlowParams(String sku) {
        this.sku = sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;

        /** The sku to buy. */
        public Builder a(String sku) {
            this.sku = sku;
            return this;
        }

        /** The sku type; the stand-in's store sells in-app items only. */
        public Builder b(String skuType) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku);
        }
    }
}
