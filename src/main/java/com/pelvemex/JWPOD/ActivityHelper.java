/*
 * Empties the screen's content-ad container when the screen stops; the container is found by id,
 * so a screen without one is left as it is.
 */
package com.pelvemex.JWPOD;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ActivityHelper {

    /**
     * Called when a screen stops. An ad is not kept for a screen out of sight: its content-ad
     * area, where it has one, is emptied (AdLoader.loadAd fills it again).
     */
    public static void onActivityStopped(Activity activity) {
        View adLayout = activity.findViewById(R.id.contentAdLayout);
        // The instanceof test is also false for a null result, so a layout without contentAdLayout
        // skips the removal.
        if (adLayout instanceof ViewGroup) {
            ((ViewGroup) adLayout).removeAllViews();
        }
    }
}
