package com.elvorix.asset;

import android.app.Activity;
import android.util.DisplayMetrics;

/** The real screen size in pixels {width, height}, measured once. */
public class ScreenMetrics {

	public static int[] screenSize;

	public static int[] getScreenSize(Activity activity) {
		if (screenSize == null) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			screenSize = new int[] {metrics.widthPixels, metrics.heightPixels};
		}
		return screenSize;
	}
}
