/*
 * Describes one promoted app by numeric id and resolves its icon as the drawable named apps_ plus
 * that id, for example apps_302.
 */
package com.zenrarix.policesiren.promo;

import android.content.Context;

public class AppIcon {
    int appId;
    boolean installed;
    int viewId;

    public int getIconResource(Context context) {
        return context.getResources().getIdentifier("apps_"+appId, "drawable", context.getPackageName());
    }
    public AppIcon(int appId) {
        this.appId = appId;
    }
}
