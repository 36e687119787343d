// Stand-in: there is no ad network in this app, so no ad is ever loaded. The content-ad area is
// left empty and out of the way.
package com.pelvemex.JWPOD;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdLoader {

    /**
     * Where an ad of the given type would go into layout, the layout is emptied and hidden, so
     * the screen's content takes the space. The type and the flag have nothing to choose here.
     */
    public static void loadAd(Activity activity, ViewGroup layout, AdConfig.AdType type, boolean flag) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }
}
