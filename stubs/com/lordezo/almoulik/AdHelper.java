package com.lordezo.almoulik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad network, which is not part of this project: no ad is loaded and
 * the banner area stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Hides the banner area, as no banner is shown. */
    static void loadBannerAd(Activity activity, LinearLayout bannerLayout) {
        bannerLayout.setVisibility(View.GONE);
    }

    /** The network needs nothing when a screen restarts. */
    static void onActivityRestart() {
    }
}
