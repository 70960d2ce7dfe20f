// Stand-in for Google Play Billing's BillingClient, which no package registry here serves.
// It plays the store in memory: its catalogue and owned purchases are empty unless a test's own
// call fills them, and no purchase completes by itself (the store answers unpaid).
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The store's items, sku to price. Filled only by a test's own call. */
    public static final Map<String, String> catalogue = new HashMap<>();
    /** The purchases the user owns. Filled only by a test's own call. */
    public static final List<Purchase> owned = new ArrayList<>();

    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup always succeeds here once the test idles the main looper; the real client binds to
        // the Play Store service and can report a failure or a later disconnect.
        handler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    /** Owned items answer ITEM_ALREADY_OWNED; for any other the user does not pay. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (findOwned(params.sku, null) != null) {
            return BillingResponse.ITEM_ALREADY_OWNED;
        }
        handler.post(() -> purchasesListener.onPurchasesUpdated(USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) {
                details.add(new SkuDetails(sku, catalogue.get(sku)));
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The sku type is ignored and all owned purchases come back, unlike the real client, which
        // returns only purchases of the requested type.
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Purchase purchase = findOwned(null, purchaseToken);
        final int code = owned.remove(purchase) ? BillingResponse.OK : ITEM_NOT_OWNED;
        handler.post(() -> listener.onConsumeResponse(code, purchaseToken));
    }

    private static Purchase findOwned(String sku, String token) {
        for (Purchase p : owned) {
            if (p.d().equals(sku) || p.b().equals(token)) {
                return p;
            }
        }
        return null;
    }
}
