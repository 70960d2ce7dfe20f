/*
 * Checks the six promo icons on the settings screen. It tests which drawables show, that an app
 * installed under its other package name is left out, that a tap opens the store page by package
 * id, and that the set moves on after two minutes. Each test starts from newProcess state.
 */
package com.zenrarix.policesiren;

import static com.zenrarix.policesiren.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromoBannerTest {
  private static final int[] ICON_VIEWS = {
    R.id.settings_othergames_button_0, R.id.settings_othergames_button_1,
    R.id.settings_othergames_button_2, R.id.settings_othergames_button_3,
    R.id.settings_othergames_button_4, R.id.settings_othergames_button_5};

  @Before
  public void setUp() {
    TestSupport.newProcess();
  }

  private static void assertIcons(SettingsActivity settings, int... icons) {
    // Every one of the six views must be visible and show the expected drawable. icons must hold
    // at least six entries.
    for (int i = 0; i < ICON_VIEWS.length; i++) {
      ImageView view = settings.findViewById(ICON_VIEWS[i]);
      assertEquals(View.VISIBLE, view.getVisibility());
      assertEquals(icons[i], shadowOf(view.getDrawable()).getCreatedFromResId());
    }
  }

  @Test
  public void showsSixAppsNotInstalledAndTapOpensStorePage() {
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.sam.virtualsmoking"; // app 302 under its other package name
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    SettingsActivity settings = TestSupport.openSettings();
    // With app 302 installed, it is absent and the next app fills its place.
    assertIcons(settings, R.drawable.apps_210, R.drawable.apps_314, R.drawable.apps_303,
        R.drawable.apps_307, R.drawable.apps_1, R.drawable.apps_313);

    // The second icon is apps_314, and its store id is com.zenrarix.schoolbell.
    settings.findViewById(ICON_VIEWS[1]).performClick();
    Intent store = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=com.zenrarix.schoolbell"), store.getData());
  }

  @Test
  public void rotatesAfterTwoMinutes() {
    SettingsActivity settings = TestSupport.openSettings();
    // 121 s passes the two-minute mark. The pause and resume then let the banner pick its next
    // set.
    idle(121_000);
    settings.onPause();
    settings.onResume();
    assertIcons(settings, R.drawable.apps_1, R.drawable.apps_313, R.drawable.apps_305,
        R.drawable.apps_309, R.drawable.apps_201, R.drawable.apps_308);
  }
}
