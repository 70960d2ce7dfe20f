/*
 * Helpers for promo links. isInstalled is static and asks the package manager. openStorePage runs
 * on a single instance that is created the first time it is needed. The store app's market: link
 * is tried first, and the web page is opened when no app handles it.
 */
package com.zenrarix.policesiren.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Tells whether an app is installed and opens an app's page in the store.
 */
public class AppStoreLauncher {
    private static AppStoreLauncher instance;

    public static AppStoreLauncher getInstance(Context context) {
        // The instance is created on the first call, and every later call returns that same
        // object. The context plays no part.
        if (instance == null) {
            instance = new AppStoreLauncher();
        }
        return instance;
    }

    public static boolean isInstalled(String packageName, Context context) {
        try {
            // Flags 0 are enough because only existence matters. A package that is not found
            // raises NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the page in the store app, or the store's web page where no store app is installed.
     * The store lists the app under packageName; altPackageName, its other name, only counts
     * when PromoBanner checks whether the app is installed.
     */
    public void openStorePage(Activity activity, String packageName, String altPackageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
