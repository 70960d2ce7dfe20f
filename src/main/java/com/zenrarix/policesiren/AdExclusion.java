/*
 * Decides whether the current phone is on a fixed list of device codes for which ads are not
 * shown. isPhoneExcluded runs checkDevice whenever the checked flag is false, and checkDevice sets
 * the shared excluded flag by comparing Build.DEVICE with each list entry.
 */
package com.zenrarix.policesiren;

import android.os.Build;

public class AdExclusion {
  private static final String[] EXCLUDED_DEVICES = {
    "fortunalte", "grandprimelte", "fortunave3g",
    "j5lte", "j1acevelte", "ja3g", "goyavewifixtc",
    "gtel3g", "gtelwifi", "j1nlte", "j1pop3g",
    "grandneove3g", "goyavewifi",  "on7xelte", "a5xelteskt",
    "PHQ526", "Ilium_L910", "hwCHM-H", "S520_4G",
    "A6020a46", "d-02H"};
  private static boolean checked = false;
  private static boolean excluded = false;

  private static void checkDevice() {
    String device = Build.DEVICE;
    Logger.log("Checking is phone excluded from displaying ads. Device= " + device);
    excluded = false;
    for (int i = 0; i < EXCLUDED_DEVICES.length; i++) {
      // The comparison ignores case, and a null or empty device name matches no entry, so excluded
      // stays false.
      if (device != null && device.length() > 0
          && device.toLowerCase().compareTo(EXCLUDED_DEVICES[i].toLowerCase()) == 0) {
        excluded = true;
        Logger.log("Phone is excluded!!!");
        return;
      }
    }
    Logger.log("Phone is not excluded.");
  }

  public static boolean isPhoneExcluded() {
    if (!checked) {
      checkDevice();
    }
    return excluded;
  }
}
