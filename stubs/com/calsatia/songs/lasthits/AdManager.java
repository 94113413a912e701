/*
 * Stand-in for the ad service: ads are not rebuilt here. The banner place stays empty and a
 * refresh does nothing.
 */
package com.calsatia.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load a banner into the layout; the stand-in leaves the place empty.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
