/*
 * Static helpers that read the context's current resources, so the results follow the
 * configuration in effect at the time of the call.
 */
package com.renvetro.ahmad;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen queries for layout decisions.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Returns true when the resources' configuration orientation is landscape. */
    public static boolean isLandscape(Context context) {

        // A square or undefined orientation counts as not landscape.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Returns the screen height in pixels from the resources' display metrics. */
    public static int getScreenHeight(Context context) {

        // Pixels, not dp, measured for the current orientation.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
