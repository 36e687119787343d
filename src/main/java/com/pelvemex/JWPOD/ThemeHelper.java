/*
 * Looks up the app's theme resource and the display label of a screen listed in
 * activity_000_classes.
 */
package com.pelvemex.JWPOD;

import android.content.Context;

public class ThemeHelper {

    /**
     * The app's theme: the one the manifest gives the application, else AppTheme.
     */
    public static int getThemeId(Context context) {
        int theme = context.getApplicationInfo().theme;
        // A theme of 0 means the manifest sets none.
        return theme != 0 ? theme : R.style.AppTheme;
    }

    /**
     * The label of entry index of activity_000_classes: that screen's title string, named
     * "<entry>_activity_title", or the entry itself where there is no such string; "" for -1.
     */
    public static String getActivityLabel(Context context, int index) {
        if (index == -1) {
            return "";
        }
        // An index outside the array throws ArrayIndexOutOfBoundsException. For an entry
        // "Podcast32191", the string looked up is "Podcast32191_activity_title".
        String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        int id = context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource of that name exists.
        return id != 0 ? context.getString(id) : name;
    }
}
