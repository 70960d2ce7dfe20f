/*
 * Holds the siren preferences and moves them between an activity Bundle and SharedPreferences.
 * Both formats carry a version value of 1; the read methods return false and leave the fields
 * untouched when it is missing or different. appRated is stored only in preferences, not in the
 * bundle.
 */
package com.zenrarix.policesiren;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

public class SirenSettings {

   public int blinkDuration;
   public boolean appRated;
   public SirenView.SirenStyle sirenState;
   public int sirenStartCounter=0;
   public boolean firstTime;

   public SirenSettings (Resources r) {
      this.blinkDuration = r.getInteger(R.integer.sirenblinkduration_defaultvalue);
      this.appRated = false;
      this.sirenState = SirenView.SirenStyle.IMAGE;
      firstTime=true;
   }
   public Bundle toBundle() {
      Bundle b = new Bundle();
      // Stored as a byte here but as an int in preferences, so the bundle and preference keys
      // cannot be read the other way round.
      b.putByte("sirenSimulator.bundleVersion", (byte) 1);
      b.putInt("sirenSimulator.sirenStartCounter", sirenStartCounter);
      b.putInt("sirenSimulator.sirenBlinkDuration", blinkDuration);
      b.putSerializable("sirenSimulator.sirenState", sirenState);
      b.putBoolean("sirenSimulator.firstTime",firstTime);
      return b;
   }
   public boolean fromBundle(Bundle b) {

      // A bundle without the key reads as 0, so a missing bundle version is rejected the same way
      // as a wrong one.
      if (b.getByte("sirenSimulator.bundleVersion") != 1) {
         return false;
      }
      sirenStartCounter = b.getInt("sirenSimulator.sirenStartCounter");
      blinkDuration = b.getInt("sirenSimulator.sirenBlinkDuration");
      sirenState = (SirenView.SirenStyle) b.getSerializable("sirenSimulator.sirenState");
      firstTime = b.getBoolean("sirenSimulator.firstTime");
      return true;
   }
   public boolean fromPreferences(SharedPreferences p, Resources r) {


      // Preferences that were never saved read as version 0, so the constructor defaults stay in
      // place and false is returned.
      if (p.getInt("sirenSimulator.bundleVersion", 0) != 1) {
         return false;
      }
      sirenStartCounter = p.getInt("sirenSimulator.sirenStartCounter", 0);
      blinkDuration = p.getInt("sirenSimulator.sirenBlinkDuration",
            r.getInteger(R.integer.sirenblinkduration_defaultvalue));
      appRated = p.getBoolean("sirenSimulator.appRated", false);
      firstTime = p.getBoolean("sirenSimulator.firstTime", true);

      // The style is stored as 0 for IMAGE and 1 for COLORED; any other number leaves sirenState
      // as it was.
      switch (p.getInt("sirenSimulator.sirenState", 0)) {
         case 0:
            sirenState = SirenView.SirenStyle.IMAGE;
            break;
         case 1:
            sirenState = SirenView.SirenStyle.COLORED;
            break;
      }
      return true;
   }
   public void saveTo(SharedPreferences.Editor e) {
      e.putInt("sirenSimulator.bundleVersion", 1);
      e.putInt("sirenSimulator.sirenStartCounter", sirenStartCounter);
      e.putInt("sirenSimulator.sirenBlinkDuration", blinkDuration);
      e.putBoolean("sirenSimulator.appRated", appRated);
      e.putBoolean("sirenSimulator.firstTime", firstTime);
      
      switch (sirenState) {
         case IMAGE:
            e.putInt("sirenSimulator.sirenState", 0);
            break;
         case COLORED:
            e.putInt("sirenSimulator.sirenState", 1);
            break;
      }
      // commit writes synchronously on the calling thread before returning.
      e.commit();
   }
}
