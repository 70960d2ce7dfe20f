/*
 * Manages one in-app product, the remove-ads id, through Play Billing and mirrors the results in
 * shared preferences, so hasRemovedAds can answer from storage alone. getInstance creates one
 * shared instance, and startConnection must then succeed and set connected before launchPurchase,
 * updatePrize or checkBoughtItems do anything. Setup fetches the price at most once a day, checks
 * owned purchases and reports each outcome to the current BillingListener. A stored past purchase
 * time marks the product as owned, and Long.MIN_VALUE marks it as not owned.
 */
package com.zenrarix.policesiren.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenrarix.policesiren.Logger;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Holds the bytes of the key suffix last built by getKeySuffix.
     */
    static byte[] bs;
    private static BillingManager instance;
    /**
     * The activity from the first call is kept for preference access and purchase flows; later
     * calls only replace the listener.
     */
    public static BillingManager getInstance(Activity activity, BillingListener listener) {
        if(instance==null) {
            Logger.log("[Billing] Creating Billing instance...");
            instance = new BillingManager(activity,listener);
        }
        instance.setListener(listener);
        return instance;
    }
    private BillingManager(Activity activity, BillingListener listener) {
        BillingClient.Builder builder=BillingClient.newBuilder(activity);
        builder.setListener(this);
        billingClient=builder.build();
        this.activity=activity;
        this.listener=listener;
        // Seeded from the stored price, so updatePrize can skip the query while that price is
        // fresh.
        prize = getStoredPrize(this.activity);
    }
    private void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the displayed price string; commit writes synchronously.
     */
    public static final void savePrize(Context context, String prize) {
        SharedPreferences.Editor edit = context.getSharedPreferences("com.just4funmobile.shared.billingname", 0).edit();
        edit.putString("com.just4funmobile.shared.value.purchasePrize",prize);
        edit.commit();
    }
    // Suffix appended to the purchase time preference key
    private static String getKeySuffix()
    {
        // Every call rebuilds the same string and overwrites bs, so the keys for saving and
        // reading always match.
        bs = "PREF_KEY_SUFFIX_PLACEHOLDER".getBytes();
        return new String(bs);
    }
    private String prize=null;
    private static final String PURCHASE_OPTION_1_YEARS = "com.zenrarix.policesiren.purchase.removeads";
    // Client variables
    private BillingClient billingClient;
    private boolean connected=false;

    private Activity activity;
    private BillingListener listener;

    /**
     * True when more than one day (24*60*60*1000 = 86,400,000 ms) has passed since the last price
     * fetch. With no stored fetch time, the default of 0 makes this true.
     */
    private boolean needToUpdatePrize()
    {
        boolean b = (System.currentTimeMillis() - getLastPrizeCheck(activity)) > 24*60*60*1000L;
        return b;
    }


    /**
     * Despite its name, this stores the current time as the purchase success time, which is the
     * value hasRemovedAds reads.
     */
    private void recordPrizeCheck()
    {
        long ct = System.currentTimeMillis();
        savePurchaseTime(activity,ct);
    }

    /**
     * Owned only when a real past time is stored. Long.MIN_VALUE (cleared or never set), zero, a
     * negative value or a future time all give false; a time stored yesterday gives true.
     */
    public static boolean hasRemovedAds(Context ctx)
    {
        long time = getPurchaseSuccessTime(ctx);
        Logger.log("[Billing] Checking in memory if ads were bought. time="+time+" time < System.currentTimeMillis() ?"+(time<System.currentTimeMillis()));
        return time!=Long.MIN_VALUE && time>0 && time < System.currentTimeMillis();
    }

    public String getPrize() {
        return getStoredPrize(activity);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The key includes the suffix from getKeySuffix, matching savePurchaseTime. An absent value
     * reads as Long.MIN_VALUE.
     */
    public static final long getPurchaseSuccessTime(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("com.just4funmobile.shared.billingname", 0);
        return sp.getLong("com.just4funmobile.shared.value.purchaseSuccessTime"+getKeySuffix(), Long.MIN_VALUE);
    }
    /**
     * Written only after a successful price query, and read by needToUpdatePrize.
     */
    public static final void saveLastPrizeCheck(Context ctx) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences("com.just4funmobile.shared.billingname", 0).edit();
        long ct = System.currentTimeMillis();
        edit.putLong("com.just4funmobile.shared.value.lastTimePrizeCheck", ct);
        edit.commit();
    }

    /**
     * Does nothing unless connected. The flow starts on the stored activity and its result code is
     * checked here at once, while the purchase result arrives through onPurchasesUpdated.
     */
    public void launchPurchase(String item)
    {
        if(connected) {

        Logger.log("[Billing] Starting purchase flow...");
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.a(item);
        builder.b(BillingClient.SkuType.INAPP);
        BillingFlowParams params = builder.build();
        int responseCode = billingClient.launchBillingFlow(activity, params);
            Logger.log("[Billing] Starting purchase flow response code=" + responseCode);
            // handlePurchase never reads its argument, so null is passed.
            if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
                // Item already owned: handle it as a completed purchase
                handlePurchase(null);
            }
        }
    }

    /**
     * Fetches the price when none is held or the last fetch is over a day old, then stores the
     * price and its fetch time. Otherwise, including when not connected, it just reports any
     * cached price.
     */
    private void updatePrize()
    {
        Logger.log("[Billing] Checking prize. _removeAdsPrize = "+prize+" needToUpdatePrize() ? "+needToUpdatePrize());
        if(connected && (prize==null || needToUpdatePrize())) {
            final List<String> skuList = new ArrayList<>();
            skuList.add(PURCHASE_OPTION_1_YEARS);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> list) {
                    // Only the entry that matches the product id is used. On a non-OK code or a
                    // null list, nothing is stored and the listener is not called.
                    if (responseCode == BillingClient.BillingResponse.OK && list!=null) {
                        for (SkuDetails skuDetails : list) {
                            String sku       = skuDetails.b();
                            String price     = skuDetails.a();
                            if (PURCHASE_OPTION_1_YEARS.equals(sku)) {
                                prize = price;
                                Logger.log("[Billing] Prize is " + prize);
                                saveLastPrizeCheck(activity);
                                savePrize(activity,prize);
                                if(listener!=null)
                                    listener.onPrizeLoaded(prize);
                            }
                        }
                    }
                }
            });
        }else{
            if(prize!=null && listener!=null) {
                listener.onPrizeLoaded(prize);
            }
        }
    }

    /**
     * Must run before any other billing call. Only an OK setup sets connected; the price and
     * ownership checks then run before the listener hears onBillingReady.
     */
    public void startConnection() {
        // Establish connection to billing
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int code) {
                Logger.log("[Billing] Billing setup finished with code "+code);
                if(code == BillingClient.BillingResponse.OK){
                    Logger.log("[Billing] Billing connected");
                    connected=true;
                    updatePrize();
                    checkBoughtItems(false);
                    if(listener!=null) listener.onBillingReady();
                }else{
                    if(listener!=null) listener.onBillingFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clears connected, so later calls do nothing until startConnection succeeds
                // again; nothing here reconnects.
                connected=false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Logger.log("[Billing] onPurchase responseCode="+responseCode);
        // ITEM_ALREADY_OWNED is treated like OK. Any other code, or a null list, reports
        // onPurchaseFailed.
        if ((responseCode == BillingClient.BillingResponse.OK || responseCode==BillingClient.BillingResponse.ITEM_ALREADY_OWNED) &&
                purchases!=null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }else{
            Logger.log("[Billing] onPurchase failed.");
            if(listener!=null) listener.onPurchaseFailed();
        }
    }

    public static final long getLastPrizeCheck(Context context) {
        return context.getSharedPreferences("com.just4funmobile.shared.billingname", 0).getLong("com.just4funmobile.shared.value.lastTimePrizeCheck", 0);
    }
    public static final String getStoredPrize(Context context) {
        return context.getSharedPreferences("com.just4funmobile.shared.billingname", 0).getString("com.just4funmobile.shared.value.purchasePrize", null);
    }

    public static final void savePurchaseTime(Context ctx, long time) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences("com.just4funmobile.shared.billingname", 0).edit();
        edit.putLong("com.just4funmobile.shared.value.purchaseSuccessTime"+getKeySuffix(), time);
        edit.commit();
    }

    /**
     * Marks ownership by storing the current time as the purchase time, then notifies the
     * listener; the Purchase is never inspected.
     */
    private void handlePurchase(Purchase purchase)
    {
            recordPrizeCheck();
            if(listener!=null)listener.onPurchased();
    }

    /**
     * Reads the cached INAPP purchases synchronously and brings the stored ownership in line with
     * them. A match on the product id reports onRemoveAdsOwned, while no match resets the stored
     * time to Long.MIN_VALUE and reports onNotOwned. A non-OK code or a null list leaves storage
     * unchanged.
     */
    public void checkBoughtItems(boolean consume)
    {
        Logger.log("[Billing] Checking bought items...");
        if(connected) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            if(result.getResponseCode() == BillingClient.BillingResponse.OK){
                List<Purchase> purchasesList=result.getPurchasesList();
                if(purchasesList!=null) {
                    boolean foundRemoveAds=false;
                    for (int i = 0; i < purchasesList.size(); i++) {
                        Purchase purchase=purchasesList.get(i);
                        Logger.log("[Billing] Checking item "+purchase.d());
                        if (purchase.d().equals(PURCHASE_OPTION_1_YEARS)) {
                            Logger.log("[Billing] " + purchase.d() + " was bought");
                            foundRemoveAds=true;
                            if(listener!=null) listener.onRemoveAdsOwned();
                            // Stores a purchase time only if none exists, so an earlier recorded
                            // time is kept.
                            if(getPurchaseSuccessTime(activity) == Long.MIN_VALUE) {
                                recordPrizeCheck();
                            }
                            // When consume is true the owned product is consumed so it can be
                            // bought again; the stored purchase time stays as it is.
                            if(consume)
                            consumePurchase(purchase.b());
                        }
                    }

                    if(!foundRemoveAds){
                        savePurchaseTime(activity, Long.MIN_VALUE);
                        if(listener!=null) listener.onNotOwned();
                    }
                }
            }
        }
    }

    /**
     * Consumes asynchronously; only an OK result is logged, and nothing else reacts to the
     * outcome.
     */
    public void consumePurchase(String purchaseToken)
    {
        ConsumeResponseListener cl = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(int code, String token)
            {
                if (code == BillingClient.BillingResponse.OK)
                {
                    Logger.log("[Billing] Purchase with token " + token + " was consumed");
                }
            }
        };
        billingClient.consumeAsync(purchaseToken, cl);
    }
}
