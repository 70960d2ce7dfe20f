/*
 * Helpers the Robolectric tests share for putting the app in the state a fresh launch would see.
 * newProcess must run before an activity is built, because statics survive between tests in one
 * JVM. openSettings then drains the main looper, so billing callbacks posted during setup have
 * already run when the test looks at the screen.
 */
package com.zenrarix.policesiren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;
import com.zenrarix.policesiren.billing.BillingManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a fresh process's state, the clock, and the screens as the app opens them. */
final class TestSupport {
  /** Robolectric keeps static fields from test to test; a new process would not. */
  static void newProcess() {
    // Forgets the BillingManager an earlier test stored in the static field instance.
    ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
    SettingsActivity.hideRemoveAdsOnResume = false;
    SettingsActivity.hideConsentOnResume = false;
    SettingsActivity.pendingPrizeText = false;
    // The in-memory store's items and purchases are static too. Left filled, one test's purchase
    // would show up in the next test.
    BillingClient.catalogue.clear();
    BillingClient.owned.clear();
  }

  static void simCountry(String country) {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
  }

  /**
   * Advances the Robolectric clock by millis and runs every main-looper task that falls due. With
   * 0 it runs only what is already due.
   */
  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static <T> T field(Object object, String name) {
    return ReflectionHelpers.getField(object, name);
  }

  /** The settings screen as MainActivity opens it, with the billing answers in. */
  static SettingsActivity openSettings() {
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, SettingsActivity.class);
    intent.putExtras(new SirenSettings(app.getResources()).toBundle());
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    // Runs the tasks already due on the main looper without moving the clock, which delivers the
    // billing answers posted during setup.
    idle(0);
    return settings;
  }
}
