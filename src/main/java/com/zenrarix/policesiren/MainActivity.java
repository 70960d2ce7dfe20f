/*
 * Hosts the siren view and keeps its settings. onCreate loads SirenSettings from the
 * "sirenSimulator" preferences over resource defaults and applies them to the view. The settings
 * screen is started for a result, and an OK result is applied to the view and saved. Every stop of
 * the siren adds one to a saved counter. Sound follows resume and pause, and the WearSync follows
 * start, stop and destroy. Watch requests are passed through runOnUiThread before they touch the
 * view.
 */
package com.zenrarix.policesiren;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * The siren screen: a full-screen SirenView, the way to the settings, and the watch sync.
 */
public class MainActivity extends Activity {
  private static final int REQUEST_SETTINGS = 1;

  public WearSync stateNotifier;
  private SirenView sirenView;
  private SirenSettings settings;
  private SharedPreferences preferences;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    sirenView = findViewById(R.id.sirenView);
    sirenView.mainActivity = this;
    preferences = getSharedPreferences("sirenSimulator", MODE_PRIVATE);
    // The settings start from resource defaults, and the stored values then overwrite them, so a
    // key that was never saved keeps its default.
    settings = new SirenSettings(getResources());
    settings.fromPreferences(preferences, getResources());
    sirenView.applySettings(settings);
    stateNotifier = new WearSync();
  }

  @Override
  protected void onStart() {
    super.onStart();
    stateNotifier.connect(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The sound is set up on every resume and released on every pause, so it is held only while
    // the screen is in front.
    sirenView.initSound();
  }

  @Override
  protected void onPause() {
    super.onPause();
    sirenView.releaseSound();
  }

  @Override
  protected void onStop() {
    super.onStop();
    stateNotifier.stop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    stateNotifier.disconnect();
  }

  public void onButtonSettings(View v) {
    Intent intent = new Intent(this, SettingsActivity.class);
    intent.putExtras(settings.toBundle());
    startActivityForResult(intent, REQUEST_SETTINGS);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Back from settings gives no RESULT_OK, and a missing intent gives no extras, so both leave
    // the view and the preferences as they were.
    if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK && data != null) {
      settings.fromBundle(data.getExtras());
      sirenView.applySettings(settings);
      // The settings are saved only after they are applied, so the stored values always match what
      // the view shows.
      settings.saveTo(preferences.edit());
    }
  }

  public void onSirenStopped() {
    // The counter rises in memory and is written at once, so a process that dies later still keeps
    // the count.
    settings.sirenStartCounter++;
    settings.saveTo(preferences.edit());
  }

  /**
   * The watch asks to start (true) or stop the siren; a change goes the way of a tap, so the new
   * state is sent back to the watch.
   */
  public void onWearableStateChanged(final boolean start) {
    runOnUiThread(new Runnable() {
      public void run() {
        // Only a mismatch sends a tap. A start request while the siren plays does nothing, and a
        // repeated request is harmless.
        if (start != sirenView.isPlaying()) {
          sirenView.onClick(sirenView);
        }
      }
    });
  }
}
