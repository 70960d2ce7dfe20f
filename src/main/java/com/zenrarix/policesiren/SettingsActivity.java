/*
 * Settings screen that edits the siren style and blink speed and lets the user buy ad removal or
 * reset ad consent. Settings arrive as intent extras through SirenSettings, are mapped onto a
 * spinner and an inverted seek bar, and are mapped back into a result intent by finishWithResult
 * on Done or Back. BillingManager calls back through the BillingListener methods, which may arrive
 * while the screen is paused, so their effects are either applied at once or parked in static
 * flags that onResume applies. A background ShakeThread animates the promo buttons until onDestroy
 * stops it.
 */
package com.zenrarix.policesiren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zenrarix.policesiren.billing.BillingListener;
import com.zenrarix.policesiren.billing.BillingManager;
import com.zenrarix.policesiren.gdpr.GDPRCheckActivity;
import com.zenrarix.policesiren.promo.PromoBanner;

import java.util.Random;

public class SettingsActivity extends Activity implements BillingListener {
  /**
   * Set when a billing callback arrives while the screen is not resumed; onResume hides the button
   * and clears the flag. The flag is static, so a later instance of this screen also sees it.
   */
  static boolean hideRemoveAdsOnResume = false;

  static boolean hideConsentOnResume = false;

  /**
   * Only marks that a price arrived while paused; onResume asks billing for the price again
   * instead of keeping the text here.
   */
  static boolean pendingPrizeText = false;

  private Spinner sirenTypeSpinner;
  private SeekBar blinkSeekBar;
  private SirenSettings settings;
  private Resources resources;
  SettingsActivity activity;
  Button removeAdsButton;
  private Button consentButton;
  private BillingManager billing;
  /**
   * Button ids shared by PromoBanner.init and ShakeThread, which picks one of them at random.
   */
  private final int otherGamesButtonIds[] = new int[]{
    R.id.settings_othergames_button_0,
    R.id.settings_othergames_button_1,
    R.id.settings_othergames_button_2,
    R.id.settings_othergames_button_3,
    R.id.settings_othergames_button_4,
    R.id.settings_othergames_button_5

  };
  ShakeThread shakeThread;
  boolean resumed;

  /**
   * Called when purchase has failed.
   */
  @Override
  public void onPurchaseFailed() {
    Logger.log("onPurchaseFailed()");
    removeAdsButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBillingFailed() {
    if (resumed) {
      removeAdsButton.setVisibility(View.GONE);
    } else {
      hideRemoveAdsOnResume = true;
    }
  }

  @Override
  public void onNotOwned() {
    removeAdsButton.setVisibility(View.VISIBLE);
    if (GDPRCheckActivity.isGdprApplicable(this)) {
      consentButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBillingReady() {

  }

  /**
   * Periodically shakes a random visible "other games" button.
   */
  public class ShakeThread extends Thread {
    /**
     * Loops until onDestroy clears animating, posting one shake to the UI thread every 4 seconds;
     * the interrupt from onDestroy wakes the sleep, the exception is swallowed, and the loop then
     * sees animating false and exits.
     */
    @Override
    public void run() {
      while (animating) {
        try {
          handler.post(new Runnable() {
            public void run() {
              if (resumed) {
                // A hidden or missing button is simply skipped for that round, so some rounds
                // shake nothing.
                int index = new Random().nextInt(otherGamesButtonIds.length);
                View v = activity.findViewById(otherGamesButtonIds[index]);
                if (v != null && v.getVisibility() == View.VISIBLE) {
                  Animation animShake = AnimationUtils.loadAnimation(SettingsActivity.this, R.anim.icon_shake);
                  v.startAnimation(animShake);
                }
              }
            }
          });
          Thread.sleep(4000);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Volatile because it is written on the UI thread in onDestroy and read by ShakeThread.
   */
  private volatile boolean animating = true;

  Handler handler = new Handler();

  @Override
  public void onBackPressed() {
    finishWithResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  /**
   * finishWithResult only sets the result, so finish must follow it; onBackPressed relies on
   * super.onBackPressed to finish instead.
   */
  public void onButtonDone(View v) {
    finishWithResult(RESULT_OK);
    finish();
  }

  public void onButtonInfo(View v) {
    showDialog(0);
  }

  public void onClickRemoveAds(View v) {
    // When billing is not connected the tap does nothing.
    if (billing.isConnected()) {
      billing.launchPurchase("com.zenrarix.policesiren.purchase.removeads");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;
    resources = getResources();
    setContentView(R.layout.commonview_settings);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    blinkSeekBar = findViewById(R.id.blinkDuration_seekBar);
    sirenTypeSpinner = findViewById(R.id.sirenType_spinner);
    if (settings == null) {
      settings = new SirenSettings(resources);
    }
    // Overwrites the defaults from the constructor only when the extras carry bundle version 1.
    settings.fromBundle(getIntent().getExtras());
    switch (settings.sirenState) {
      case IMAGE:
        sirenTypeSpinner.setSelection(0);
        break;
      case COLORED:
        sirenTypeSpinner.setSelection(1);
        break;
    }
    int minBlinkDuration = resources.getInteger(R.integer.sirenblinkduration_minvalue);
    int maxBlinkDuration = resources.getInteger(R.integer.sirenblinkduration_maxvalue);
    int seekBarMax = blinkSeekBar.getMax();
    // A shorter blink duration is shown as a higher seek bar position
    int seekBarProgress = seekBarMax - (settings.blinkDuration - minBlinkDuration)
      * seekBarMax
      / Math.abs(maxBlinkDuration - minBlinkDuration);
    // Worked example with min 100, max 500 and seek bar max 100: a blink duration of 200 gives 100
    // - 100*100/400 = 75, and finishWithResult turns 75 back into 200. A duration below min would
    // give more than the maximum, so the position is clamped.
    if (seekBarProgress > seekBarMax) {
      seekBarProgress = seekBarMax;
    }
    blinkSeekBar.setProgress(seekBarProgress);

    PromoBanner.init(this, otherGamesButtonIds);

    // The shake thread is only started on Ice Cream Sandwich and later; onDestroy uses the same
    // check before stopping it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (shakeThread == null) {
        shakeThread = new ShakeThread();
        shakeThread.start();
      }
    }


    consentButton = findViewById(R.id.button_consent);
    removeAdsButton = findViewById(R.id.button_removeAds);
    // This activity is passed as the listener, so the billing callbacks below may run before or
    // after onResume.
    billing = BillingManager.getInstance(this, this);
    billing.startConnection();
    String prizeTxt = billing.getPrize();
    if (prizeTxt != null) {
      onPrizeLoaded(prizeTxt);
    }
    if (BillingManager.hasRemovedAds(this)) {
      removeAdsButton.setVisibility(View.GONE);
    }
    // Consent can only be changed while ads are still shown and GDPR applies.
    if (GDPRCheckActivity.isGdprApplicable(this) && !BillingManager.hasRemovedAds(this)) {
      consentButton.setVisibility(View.VISIBLE);
      consentButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // After consent is reset, the app is restarted from its launcher activity, with
          // CLEAR_TOP removing the activities above it, so the consent check runs again.
          GDPRCheckActivity.resetConsent(SettingsActivity.this);
          Context context = getBaseContext();
          PackageManager pm = context.getPackageManager();
          Intent mainIntent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
          mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          finish();
          startActivity(mainIntent);
        }

      });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    switch (id) {
      // Only id 0, the info dialog opened by onButtonInfo, is built; any other id yields no
      // dialog.
      case 0:
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setIcon(R.mipmap.ic_launcher);
        dialogBuilder.setMessage(R.string.info_txt);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        return dialogBuilder.create();
      default:
        return null;
    }
  }

  protected void onDestroy() {
    super.onDestroy();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Must be cleared before the interrupt so the woken thread leaves its loop instead of
      // posting again.
      animating = false;
      if (shakeThread != null) {
        shakeThread.interrupt();
        shakeThread = null;
      }
    }


  }

  @Override

  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    PromoBanner.show(this);
    // Applies updates that billing callbacks deferred while the screen was paused.
    if (hideRemoveAdsOnResume) {
      hideRemoveAdsOnResume = false;
      removeAdsButton.setVisibility(View.GONE);
    }
    if (hideConsentOnResume) {
      hideConsentOnResume = false;
      consentButton.setVisibility(View.GONE);
    }
    if (pendingPrizeText) {
      pendingPrizeText = false;
      updateRemoveAdsText(billing.getPrize());
    }


  }

  /**
   * Called when purchase has succeeded.
   */
  @Override

  public void onPurchased() {
    Logger.log("onPurchaseSuccess()");
    // Views are only changed while resumed; otherwise both buttons are hidden through the static
    // flags on the next onResume.
    if (resumed) {
      Logger.log("visble. removing buttons");
      removeAdsButton.setVisibility(View.GONE);
      consentButton.setVisibility(View.GONE);
    } else {
      Logger.log("not visble. remove buttons later");
      hideRemoveAdsOnResume = true;
      hideConsentOnResume = true;
    }
  }

  /**
   * @param resultCode
   *            0/RESULT_CANCELED if cancelled (back button), or
   *            -1/RESULT_OK if OK a (button)
   */
  private void finishWithResult(int resultCode) {

    // Spinner positions 0 and 1 map to IMAGE and COLORED, the reverse of the mapping in onCreate.
    int index = sirenTypeSpinner.getSelectedItemPosition();
    switch (index) {
      case 0:
        settings.sirenState = SirenView.SirenStyle.IMAGE;
        break;
      case 1:
        settings.sirenState = SirenView.SirenStyle.COLORED;
        break;
    }
    int seekBarMax = blinkSeekBar.getMax();
    // Inverts the position so that a higher seek bar position means a shorter blink, matching
    // onCreate.
    int seekBarProgress = seekBarMax - blinkSeekBar.getProgress();
    int minBlinkDuration = resources.getInteger(R.integer.sirenblinkduration_minvalue);
    int maxBlinkDuration = resources.getInteger(R.integer.sirenblinkduration_maxvalue);
    // E.g. min 100, max 500, seek bar max 100 and position 75: 100 + 400*25/100 = 200. Integer
    // division rounds toward min.
    settings.blinkDuration = minBlinkDuration
      + ((maxBlinkDuration - minBlinkDuration) * seekBarProgress / seekBarMax);
    Intent resultIntent = new Intent(this, MainActivity.class);
    resultIntent.putExtras(settings.toBundle());
    setResult(resultCode, resultIntent);
  }

  private void updateRemoveAdsText(String prizeText) {
    String originalText = getResources().getString(R.string.removeads_title_withprize);
    // The resource string is used as a format pattern with the price as its argument.
    String newText = String.format(originalText, prizeText);
    removeAdsButton.setText(newText);
    Logger.log("[Billing] Button txt was changed to: " + removeAdsButton.getText());
  }

  /**
   * Called when ads are removed.
   */
  @Override
  public void onRemoveAdsOwned() {
    removeAdsButton.setVisibility(View.GONE);
    consentButton.setVisibility(View.GONE);
  }

  /**
   * Called when prize is loaded.
   */
  @Override
  public void onPrizeLoaded(String prize) {
    Logger.log("[Billing] MainMenu.onPrizeUpdate(" + prize + ")");
    // A null price is ignored, so the button keeps its current text.
    if (prize != null) {
      if (resumed) {
        updateRemoveAdsText(prize);
      } else {
        pendingPrizeText = true;
      }


    }
  }


}
