package com.cylevel.com;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/** Screen facts and settings for laying out the player's screens. */
public final class ScreenUtils {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ScreenUtils() {
    }

    /** The display's smaller side in pixels, the same in either orientation. */
    public static int getSmallestWidth(Context context) {
        // Measured in physical pixels, not density-independent units.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** The default shared preference "column_adjustment", true while it is unset. */
    public static boolean isColumnAdjustmentEnabled(Context context) {
        // true is returned only while the key is unset; a stored false wins.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("column_adjustment", true);
    }
}
