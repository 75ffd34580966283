/*
 * Reads the default display's metrics and returns the screen size as a two-element array, width
 * first, then height.
 */
package com.nortalio.sdk.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class UIUtil {

    /** The screen's width and height in pixels. */
    public static int[] getXY(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
