/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded, and the ad
 * layout stays empty and hidden.
 */
package com.TorriDor.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
