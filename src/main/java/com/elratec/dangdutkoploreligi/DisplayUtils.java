/*
 * Static helpers that read orientation and size from a context's resources.
 */
package com.elratec.dangdutkoploreligi;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() { }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width the minimum span count is meant for: the display's width in portrait, which is
     * its shorter side in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same value in both orientations: 1080x1920 and
        // 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
