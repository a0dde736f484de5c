package com.miletia.peacocksounds.peacockcall;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the app was written for: it shows no ad. The banner layout stays
 * empty.
 */
final class AdManager
{
    private AdManager() {
    }

    /** Would load a banner into the layout; shows none. */
    static void showBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after the screen comes back; there are none. */
    static void onRestart() {
    }
}
