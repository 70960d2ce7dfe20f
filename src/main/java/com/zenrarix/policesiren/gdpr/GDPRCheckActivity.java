/*
 * Decides at launch whether to ask for ad consent, and always ends by opening MainActivity and
 * finishing itself. The question shows only under four conditions: GDPR applies, ads are not
 * removed by purchase, the phone is not excluded, and no answer is stored. Either button stores
 * its answer as a boolean in the "gdpr" preferences before the siren opens. resetConsent deletes
 * that answer, so the next launch through this activity asks again.
 */
package com.zenrarix.policesiren.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zenrarix.policesiren.AdExclusion;
import com.zenrarix.policesiren.MainActivity;
import com.zenrarix.policesiren.R;
import com.zenrarix.policesiren.billing.BillingManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The launch activity. Where GDPR applies it asks once for the user's consent to personalised
 * ads and keeps the answer, then it opens the siren screen.
 */
public class GDPRCheckActivity extends Activity {
  /**
   * Whether the question is asked depends on the key being present, not on its value, so a stored
   * "no" counts as answered.
   */
  private static final String CONSENT_KEY = "gdpr.personalisedAdsConsent";

  /**
   * ISO codes of the EEA countries and the UK.
   */
  private static final List<String> GDPR_COUNTRIES = Arrays.asList(
    "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it",
    "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no",
    "gb");

  /**
   * The SIM's country where it is known, else the locale's.
   */
  public static boolean isGdprApplicable(Context context) {
    // When there is no telephony service, the SIM country is treated as unknown and the locale
    // decides.
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String country = telephony != null ? telephony.getSimCountryIso() : null;
    // An empty SIM country, as with no SIM, also falls back to the locale. With SIM "us" and
    // locale fr-FR the SIM wins, and GDPR does not apply.
    if (country == null || country.isEmpty()) {
      country = Locale.getDefault().getCountry();
    }
    // The code is lowercased with Locale.ROOT, so "DE" matches "de" on any device language. An
    // empty locale country matches nothing and gives false.
    return GDPR_COUNTRIES.contains(country.toLowerCase(Locale.ROOT));
  }

  public static void resetConsent(Context context) {
    // commit writes at once, so the key is gone before the relaunch reads it.
    preferences(context).edit().remove(CONSENT_KEY).commit();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("gdpr", MODE_PRIVATE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // An excluded phone shows no ads, so it is not asked.
    if (isGdprApplicable(this) && !BillingManager.hasRemovedAds(this)
        && !AdExclusion.isPhoneExcluded() && !preferences(this).contains(CONSENT_KEY)) {
      // The dialog cannot be cancelled, so Back or a tap outside cannot close it without an
      // answer. That would leave this activity open and unfinished.
      new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(R.string.consent_question)
        .setCancelable(false)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            answer(true);
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            answer(false);
          }
        })
        .show();
    } else {
      startSiren();
    }
  }

  private void answer(boolean consent) {
    // The answer is written before the siren opens, so a relaunch already sees it and does not ask
    // again.
    preferences(this).edit().putBoolean(CONSENT_KEY, consent).commit();
    startSiren();
  }

  /**
   * CLEAR_TOP leaves one siren screen when the settings' consent button relaunches the app.
   */
  private void startSiren() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    // finish removes this activity from the back stack, so Back from the siren does not land here.
    finish();
  }
}
