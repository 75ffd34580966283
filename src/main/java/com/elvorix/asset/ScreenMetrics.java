package com.elvorix.asset;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

/** The real screen size in pixels {width, height}, measured once. */
public class ScreenMetrics {

	public static int[] screenSize;

	public static int[] getScreenSize(Activity activity) {
		if (screenSize == null) {
			DisplayMetrics metrics = new DisplayMetrics();
			if (Build.VERSION.SDK_INT >= 17) {
				activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			} else {
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}
			screenSize = new int[] {metrics.widthPixels, metrics.heightPixels};
		}
		return screenSize;
	}
}
