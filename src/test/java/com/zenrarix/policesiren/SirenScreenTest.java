/*
 * Drives MainActivity and its SirenView. Taps start and stop the siren, and the animation phases
 * are read from private fields through TestSupport.field. The settings round trip captures the
 * intent MainActivity starts, builds SettingsActivity from it and hands its result back with
 * receiveResult. A restart with a fresh activity then shows what was saved to preferences.
 */
package com.zenrarix.policesiren;

import static com.zenrarix.policesiren.TestSupport.field;
import static com.zenrarix.policesiren.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SirenScreenTest {
  private ActivityController<MainActivity> controller;
  private MainActivity main;
  private SirenView siren;

  @Before
  public void setUp() {
    TestSupport.newProcess();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    siren = main.findViewById(R.id.sirenView);
    // Runs work posted during setup, so every test starts from a settled screen.
    idle(0);
  }

  @Test
  public void tapStartsSirenWithItsSoundAndNextTapStopsIt() {
    siren.performClick();
    assertTrue(siren.isPlaying());
    // The shadow of the view's sound pool records which raw resources were played.
    SoundPool sounds = field(siren, "soundPool");
    assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.siren));

    siren.performClick();
    assertFalse(siren.isPlaying());
    // One start and stop writes a counter of 1, under the "sirenSimulator." prefixed key.
    assertEquals(1, main.getSharedPreferences("sirenSimulator", 0).getInt("sirenSimulator.sirenStartCounter", 0));
  }

  @Test
  public void imageStyleFadesBlueThenRedAndColoredStyleSwitchesHalves() {
    siren.performClick();
    idle(600); // default blink duration 400: blue fading out
    assertEquals(SirenView.FadeState.LEFTLIGHT_FADEOUT, field(siren, "fadeState"));
    assertTrue((int) field(siren, "blueAlpha") > 0);
    // At 1000 ms blue has faded to zero and red is fading in.
    idle(400); // red fading in
    assertEquals(0, (int) field(siren, "blueAlpha"));
    assertTrue((int) field(siren, "redAlpha") > 0);
    // This tap stops the siren before the style changes.
    siren.performClick();

    SirenSettings colored = new SirenSettings(main.getResources());
    colored.sirenState = SirenView.SirenStyle.COLORED;
    siren.applySettings(colored);
    siren.performClick();
    // In COLORED style the halves swap every blink duration. With the default 400 ms the left is
    // on at 200 ms and the right at 600 ms.
    idle(200);
    assertEquals(SirenView.LightPhase.LEFTLIGHT_ON, field(siren, "lightState"));
    idle(400);
    assertEquals(SirenView.LightPhase.RIGHTLIGHT_ON, field(siren, "lightState"));
  }

  @Test
  public void doneInSettingsChangesSirenAndIsKeptAfterRestart() {
    SettingsActivity settings = openSettingsFromSiren();
    ((Spinner) settings.findViewById(R.id.sirenType_spinner)).setSelection(1);
    ((SeekBar) settings.findViewById(R.id.blinkDuration_seekBar)).setProgress(50);
    // Item 1 is Colored, and progress 50 becomes 550 ms, as the next check confirms.
    settings.onButtonDone(null);
    returnTo(settings);
    assertSiren(SirenView.SirenStyle.COLORED, 550, siren);

    // A full teardown and a new activity show the values came from preferences, not from memory.
    controller.pause().stop().destroy();
    MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertSiren(SirenView.SirenStyle.COLORED, 550, restarted.findViewById(R.id.sirenView));
  }

  @Test
  public void backFromSettingsChangesNothing() {
    SettingsActivity settings = openSettingsFromSiren();
    ((Spinner) settings.findViewById(R.id.sirenType_spinner)).setSelection(1);
    // Back gives no RESULT_OK, so the view keeps IMAGE and 400 ms and no style key is written.
    settings.onBackPressed();
    returnTo(settings);
    assertSiren(SirenView.SirenStyle.IMAGE, 400, siren);
    assertFalse(main.getSharedPreferences("sirenSimulator", 0).contains("sirenSimulator.sirenState"));
  }

  /**
   * Kept so the result can be matched to the same request that started settings.
   */
  private Intent toSettings;

  private SettingsActivity openSettingsFromSiren() {
    main.findViewById(R.id.settingsButton).performClick();
    toSettings = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
  }

  private void returnTo(Activity settings) {
    assertTrue(settings.isFinishing());
    // receiveResult looks up the request code for this intent and calls onActivityResult on main,
    // as the system would.
    shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
  }

  private static void assertSiren(SirenView.SirenStyle style, int blinkDuration, SirenView siren) {
    assertEquals(style, field(siren, "style"));
    assertEquals(blinkDuration, (int) field(siren, "blinkDuration"));
  }
}
