/*
 * Tests the launch decision of GDPRCheckActivity. launch builds the activity and either returns
 * the consent question still showing, or checks that the activity finished after starting
 * MainActivity. Each test sets the SIM country itself after newProcess resets shared state, so
 * stored answers and purchases start empty.
 */
package com.zenrarix.policesiren;

import static com.zenrarix.policesiren.TestSupport.idle;
import static com.zenrarix.policesiren.TestSupport.simCountry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.zenrarix.policesiren.billing.BillingManager;
import com.zenrarix.policesiren.gdpr.GDPRCheckActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {
  @Before
  public void setUp() {
    TestSupport.newProcess();
  }

  /** Launches the app as the launcher does; returns the question, or null when it went on. */
  private AlertDialog launch(Intent intent) {
    GDPRCheckActivity check = Robolectric.buildActivity(GDPRCheckActivity.class, intent).setup().get();
    // The latest dialog may belong to an earlier launch in the same test and be dismissed by now,
    // so only a showing dialog counts as the question.
    AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
    if (question == null || !question.isShowing()) {
      assertTrue(check.isFinishing());
      assertEquals(MainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
      return null;
    }
    return question;
  }

  private AlertDialog launch() {
    return launch(null);
  }

  @Test
  public void eeaCountryAsksOnceThenOpensSiren() {
    simCountry("de");
    AlertDialog question = launch();
    question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // launch kept only the dialog, so the siren start is read from the application's record of
    // started activities.
    idle(0);
    assertEquals(MainActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

    // The stored "no" counts as an answer, so a second launch goes straight on.
    assertNull(launch());
  }

  @Test
  public void outsideEeaNeitherAsksNorShowsConsentButton() {
    simCountry("us");
    assertNull(launch());
    // Where GDPR does not apply, the settings screen hides its consent button too.
    assertEquals(View.GONE, TestSupport.openSettings().findViewById(R.id.button_consent).getVisibility());
  }

  @Test
  @Config(qualifiers = "fr-rFR")
  public void simCountryCountsBeforeLocale() {
    // No SIM country is set at this point, so the fr-FR locale decides. Setting SIM "us" then
    // overrides it.
    assertTrue(GDPRCheckActivity.isGdprApplicable(RuntimeEnvironment.getApplication()));
    simCountry("us");
    assertFalse(GDPRCheckActivity.isGdprApplicable(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void consentButtonResetsAndRelaunchAsksAgain() {
    simCountry("de");
    launch().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    SettingsActivity settings = TestSupport.openSettings();
    View consent = settings.findViewById(R.id.button_consent);
    assertEquals(View.VISIBLE, consent.getVisibility());
    // The consent button finishes settings and starts GDPRCheckActivity. Because the answer was
    // reset, that relaunch asks again.
    consent.performClick();
    assertTrue(settings.isFinishing());
    Intent relaunch = shadowOf(settings).getNextStartedActivity();
    assertEquals(GDPRCheckActivity.class.getName(), relaunch.getComponent().getClassName());
    assertNotNull(launch(relaunch));
  }

  @Test
  public void noQuestionWhereAdsAreRemovedOrPhoneIsExcluded() {
    simCountry("de");
    // A stored purchase time makes hasRemovedAds true before any store check, so no question is
    // shown.
    BillingManager.savePurchaseTime(RuntimeEnvironment.getApplication(), 1L);
    assertNull(launch());

    // Long.MIN_VALUE takes the purchase away, so the device set next is the only reason no
    // question is shown.
    BillingManager.savePurchaseTime(RuntimeEnvironment.getApplication(), Long.MIN_VALUE);
    ShadowBuild.setDevice("j5lte");
    assertNull(launch());
  }
}
