/*
 * Reads display size from the context's resources; widthPixels follows the current orientation,
 * while smallestScreenWidthDp does not.
 */
package com.FenveRex.sansinternet;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return The width of the display in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return true on screens whose smallest width is 600dp or more.
     */
    static boolean shouldAdjustColumns(Context context) {
        // For example, 360 gives false and 600 gives true, whichever way the device is held.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
