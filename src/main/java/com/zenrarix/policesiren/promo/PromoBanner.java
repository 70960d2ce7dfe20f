/*
 * Fills a fixed set of ImageViews with icons of promoted apps that are not installed, and each
 * icon opens a store page when tapped. init must run first to supply the view ids and the store
 * launcher. show then reads a rotation index and time from shared preferences, advances the index
 * every two minutes, refreshes the installed flags and walks the item list from that index. All
 * state is static, so shownItems and the viewId fields on items reflect the last show call.
 */
package com.zenrarix.policesiren.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class PromoBanner {
    /**
     * Items placed in views by the latest show call, in view order.
     */
    static ArrayList<AppIcon> shownItems;
    static int[] viewIds;
    /**
     * Rotation walks this array in order; getAppPackage and getAltPackage map each id to its
     * packages.
     */
    public final static AppIcon items[] = new AppIcon[] {
            new AppIcon(210),
            new AppIcon(302),
            new AppIcon(314),
            new AppIcon(303),
            new AppIcon(307),
            new AppIcon(1),
            new AppIcon(313),
            new AppIcon(305),
            new AppIcon(309),
            new AppIcon(201),
            new AppIcon(308),
            new AppIcon(301),
            new AppIcon(306),
            new AppIcon(310),
            new AppIcon(312),
            new AppIcon(304) };
    static AppStoreLauncher storeLauncher;

    public static void init(Context context, int[] ids) {
        viewIds = ids;
        storeLauncher = AppStoreLauncher.getInstance(context);
    }

    /**
     * Defaults to 0, so the first show starts at the first item.
     */
    public static final int getRotationIndex(Context context) {
        SharedPreferences sp = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE);
        return sp.getInt("cockroachesinphone.othergamesrotationindex", 0);
    }

    public static final void saveRotationTime(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE).edit();
        edit.putLong("cockroachesinphone.othergamesrotationtime", System.currentTimeMillis());
        edit.commit();
    }

    /**
     * Sets each item's installed flag by checking the main package and then the alternate one, and
     * returns how many have neither. show calls it only for the flags.
     */
    private static int countUninstalled(Context context) {
        int count = 0;
        for(int i=0; i<items.length;i++)
        {
            items[i].installed = AppStoreLauncher.isInstalled(getAppPackage(items[i].appId), context);
            if(!items[i].installed)items[i].installed=AppStoreLauncher.isInstalled(getAltPackage(items[i].appId), context);
            if(!items[i].installed)count++;
        }
        return count;
    }
    public static void show(final Activity activity) {
        // Rotation time
        long time = getRotationTime(activity);
        // On the first run no time is stored, so the current time is saved and no rotation happens
        // during this call.
        if (time == Long.MIN_VALUE) {
            time = System.currentTimeMillis();
            saveRotationTime(activity);
        }
        // Check the rotation index
        int index = getRotationIndex(activity);
        final long currentTime = System.currentTimeMillis();
        // After more than two minutes (120000 ms), the index moves ahead by one less than the
        // number of views. It wraps to 0 when it passes the end, rather than taking a modulo.
        // Example: with 16 items and 3 views, index 14 becomes 16, which resets to 0.
        if (currentTime - time > 120000L) {
            index+=viewIds.length-1;
            if(index>items.length-1)index=0;
            saveRotationIndex(activity, index);
            saveRotationTime(activity);
        }
        // Refresh the installed state of every item
        countUninstalled(activity);
        shownItems = new ArrayList<AppIcon>();
        // Every slot is hidden first, so slots left unfilled stay hidden.
        for(int id : viewIds)
            activity.findViewById(id).setVisibility(View.INVISIBLE);

        // Visits each item at most once, wraps the index to 0 at the end, skips installed apps and
        // stops once every view slot is taken. Example: with 3 views, a start of 14, items 14 and
        // 15 installed and items 0 to 2 not installed, the slots show items 0, 1 and 2.
        for(int i=0,found=0; i<items.length && found < viewIds.length; i++) {
            if(index > items.length-1)
                index = 0;
            AppIcon data = items[index];
            if (!data.installed) {
                ImageView img = activity.findViewById(viewIds[found]);
                if(img!=null) {
                    shownItems.add(data);
                    img.setImageResource(data.getIconResource(activity));
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The click handler captures data, so each slot opens the store page
                            // for its own app and passes both the main and the alternate package.
                            storeLauncher.openStorePage(activity, getAppPackage(data.appId), getAltPackage(data.appId));
                        }
                    });
                    items[index].viewId = viewIds[found];
                }
                // A slot counts as used even when its view is missing, so later items do not shift
                // into it.
                found++;
            }
            index++;
        }
    }

    /**
     * Long.MIN_VALUE when absent, which show treats as the first run.
     */
    public static final long getRotationTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE);
        return sp.getLong("cockroachesinphone.othergamesrotationtime", Long.MIN_VALUE);
    }

    public static final void saveRotationIndex(Context context, int index) {
        SharedPreferences.Editor edit = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE).edit();
        edit.putInt("cockroachesinphone.othergamesrotationindex", index);
        edit.commit();
    }
    //get apps package name by app ID
    public static final String getAppPackage(int appId) {
        // Ids without a case return the text "null" rather than a null reference.
        String appPackage = "null";
        switch (appId) {
            case 300: appPackage = "com.zenrarix.policesiren"; break;
            case 301: appPackage = "com.zenrarix.spraycan"; break;
            case 302: appPackage = "com.zenrarix.virtualsmoking"; break;
            case 303: appPackage = "com.zenrarix.virtualbeer";  break;
            case 304: appPackage = "com.zenrarix.lasersword"; break;
            case 305: appPackage = "com.zenrarix.lighter"; break;
            case 306: appPackage = "com.zenrarix.stungun"; break;
            case 307: appPackage = "com.zenrarix.electricshaver"; break;
            case 308: appPackage = "com.zenrarix.virtualcoffee"; break;
            case 309: appPackage = "com.zenrarix.virtualmilk"; break;
            case 310: appPackage = "com.zenrarix.virtualchampagne"; break;
            case 312: appPackage = "com.just4fun.virtualcola"; break;
            case 313: appPackage = "com.just4fun.virtualwater"; break;
            case 314: appPackage = "com.zenrarix.schoolbell"; break;
            case 201: appPackage = "com.just4funmobile.catwalksinphone"; break;
            case 210: appPackage = "com.just4funmobile.donthugme"; break;
            case 1: appPackage = "com.just4fun.snakeonscreen"; break;
        }

        return appPackage;
    }
    // Alternative package name by app ID
    public static final String getAltPackage(int appId) {
        // Unknown ids get the same "null" text. For 314, 201, 210 and 1 the alternate equals the
        // main package, so countUninstalled checks the same package twice for them.
        String appPackage = "null";
        switch (appId) {
            case 300:
                appPackage = "com.sam.policesiren";
                break;
            case 301:
                appPackage = "com.sam.spraycan";
                break;
            case 302:
                appPackage = "com.sam.virtualsmoking";
                break;
            case 303:
                appPackage = "com.sam.virtuallemonade";
                break;
            case 304:
                appPackage = "com.sam.lasersword";
                break;
            case 305:
                appPackage = "com.sam.lighter";
                break;
            case 306:
                appPackage = "com.sam.stungun";
                break;
            case 307:
                appPackage = "com.sam.electricshaver";
                break;
            case 308:
                appPackage = "com.sam.virtualcoffee";
                break;
            case 309:
                appPackage = "com.sam.virtualmilk";
                break;
            case 310:
                appPackage = "com.sam.virtualchampagne";
                break;
            case 312:
                appPackage = "com.sam.virtualcola";
                break;
            case 313:
                appPackage = "com.sam.virtualwater";
                break;
            case 314:
                appPackage = "com.zenrarix.schoolbell";
                break;
            case 201:
                appPackage = "com.just4funmobile.catwalksinphone";
                break;
            case 210:
                appPackage = "com.just4funmobile.donthugme";
                break;
            case 1:
                appPackage = "com.just4fun.snakeonscreen";
                break;
        }

        return appPackage;
    }
}
