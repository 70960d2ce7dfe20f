/*
 * Callbacks through which billing reports connection, price, purchase and ownership outcomes.
 */
package com.zenrarix.policesiren.billing;

public interface BillingListener {
  void onBillingReady();
  void onBillingFailed();
  void onPrizeLoaded(String prize);
  void onPurchaseFailed();
  void onPurchased();
  void onRemoveAdsOwned();
  void onNotOwned();
}
