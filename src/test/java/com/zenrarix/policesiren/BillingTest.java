/*
 * Robolectric tests of the remove-ads purchase, seen from SettingsActivity. Purchases are driven
 * through BillingClient's static catalogue and owned collections and through BillingManager's
 * saved purchase time. Each test starts from fresh process state with a German SIM, so GDPR
 * applies and the consent button's visibility depends on the purchase.
 */
package com.zenrarix.policesiren;

import static com.zenrarix.policesiren.TestSupport.idle;
import static com.zenrarix.policesiren.TestSupport.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zenrarix.policesiren.billing.BillingManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  private static final String REMOVE_ADS = "com.zenrarix.policesiren.purchase.removeads";

  @Before
  public void setUp() {
    TestSupport.newProcess();
    // "de" is in the GDPR list, so only a purchase can hide the consent button.
    TestSupport.simCountry("de");
  }

  @Test
  public void unpaidPurchaseLeavesRemoveAdsButton() {
    SettingsActivity settings = openSettings();
    assertEquals(View.VISIBLE, settings.removeAdsButton.getVisibility());
    // The catalogue has no price here, so the label carries no price.
    assertEquals("Remove ads", settings.removeAdsButton.getText().toString());

    settings.onClickRemoveAds(settings.removeAdsButton);
    // The purchase flow gets time to finish. With nothing owned, the button stays and ads are not
    // removed.
    idle(1);
    assertEquals(View.VISIBLE, settings.removeAdsButton.getVisibility());
    assertFalse(BillingManager.hasRemovedAds(settings));
  }

  @Test
  public void storePriceShowsInButton() {
    // A catalogue price is shown in brackets after the label, as "Remove ads (1,99 €)".
    BillingClient.catalogue.put(REMOVE_ADS, "1,99 €");
    SettingsActivity settings = openSettings();
    assertEquals("Remove ads (1,99 €)", settings.removeAdsButton.getText().toString());
  }

  @Test
  public void ownedPurchaseHidesButtonsAndRemovesAds() {
    BillingClient.owned.add(new Purchase(REMOVE_ADS, "token"));
    SettingsActivity settings = openSettings();
    // An owned purchase hides the consent button as well, because without ads there is nothing to
    // consent to.
    assertEquals(View.GONE, settings.removeAdsButton.getVisibility());
    assertEquals(View.GONE, settings.findViewById(R.id.button_consent).getVisibility());
    idle(1);
    assertTrue(BillingManager.hasRemovedAds(settings));
  }

  @Test
  public void purchaseTheStoreNoLongerHasIsForgotten() {
    // A saved purchase time that the store does not confirm is dropped when settings open, so the
    // button comes back.
    BillingManager.savePurchaseTime(RuntimeEnvironment.getApplication(), 1L);
    SettingsActivity settings = openSettings();
    assertFalse(BillingManager.hasRemovedAds(settings));
    assertEquals(View.VISIBLE, settings.removeAdsButton.getVisibility());
  }

  @Test
  public void purchaseUpdateOkBuysAndFailureShowsButtonAgain() {
    SettingsActivity settings = openSettings();
    BillingManager billing = BillingManager.getInstance(settings, settings);
    // An OK update with the remove-ads purchase hides the button at once. Storing the purchase
    // needs another idle step.
    billing.onPurchasesUpdated(BillingClient.BillingResponse.OK,
        Collections.singletonList(new Purchase(REMOVE_ADS, "token")));
    assertEquals(View.GONE, settings.removeAdsButton.getVisibility());
    idle(1);
    assertTrue(BillingManager.hasRemovedAds(settings));

    // A non-OK code with no purchases brings the button back.
    billing.onPurchasesUpdated(6, null);
    assertEquals(View.VISIBLE, settings.removeAdsButton.getVisibility());
  }
}
