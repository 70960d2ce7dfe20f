/*
 * SettingsActivity reads settings from intent extras made by SirenSettings.toBundle and returns
 * them in its result intent on Done. setUp passes COLORED style and a 325 ms blink, so each test
 * starts from values that differ from the defaults.
 */
package com.zenrarix.policesiren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  private SettingsActivity settings;

  @Before
  public void setUp() {
    TestSupport.newProcess();
    SirenSettings given = new SirenSettings(RuntimeEnvironment.getApplication().getResources());
    given.sirenState = SirenView.SirenStyle.COLORED;
    // The seek bar runs against the duration: 325 ms shows as progress 75. SirenScreenTest maps
    // progress 50 back to 550 ms.
    given.blinkDuration = 325;
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
    intent.putExtras(given.toBundle());
    settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
  }

  @Test
  public void showsGivenSettingsAndDoneReturnsThem() {
    Spinner type = settings.findViewById(R.id.sirenType_spinner);
    SeekBar speed = settings.findViewById(R.id.blinkDuration_seekBar);
    assertEquals("Colored", type.getSelectedItem());
    assertEquals(75, speed.getProgress());

    // Done returns RESULT_OK with the settings, unchanged here, in the result extras.
    settings.onButtonDone(null);
    assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    SirenSettings returned = new SirenSettings(settings.getResources());
    // fromBundle gives true when the bundle holds settings it could read.
    assertTrue(returned.fromBundle(shadowOf(settings).getResultIntent().getExtras()));
    assertEquals(SirenView.SirenStyle.COLORED, returned.sirenState);
    assertEquals(325, returned.blinkDuration);
  }

  @Test
  public void infoOpensDialog() {
    settings.onButtonInfo(null);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    // The info dialog is titled with the app name.
    assertEquals(settings.getString(R.string.app_name), shadowOf(info).getTitle());
  }
}
