// Stand-in for Google Play Billing's SkuDetails, under the member names the app calls
// (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    /**
     * Takes fields directly; the library parses JSON.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /** The price, formatted for display. */
    public String a() {
        return price;
    }

    /** The sku. */
    public String b() {
        return sku;
    }
}
