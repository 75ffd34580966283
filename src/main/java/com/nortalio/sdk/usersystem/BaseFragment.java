package com.nortalio.sdk.usersystem;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the SDK's fragments. Views register the fragment itself as their click listener; a tap
 * that follows the previous accepted tap too quickly is dropped, the others go to onClickRaw.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	private static final long MIN_CLICK_DELAY = 500;
	private static long lastClickTime = -MIN_CLICK_DELAY;

	/**
	 * True when less than MIN_CLICK_DELAY ms passed since the last accepted tap; otherwise the tap
	 * is accepted and its time kept.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		if (time >= lastClickTime && time - lastClickTime < MIN_CLICK_DELAY) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	@Override
	public void onClick(View v) {
		if (!isFastDoubleClick()) {
			onClickRaw(v);
		}
	}

	public void onClickRaw(View v) {
	}
}
