/*
 * Logs the error when the dialog's action is built; the answer then either reruns the stored step
 * or ends the app.
 */
package com.elvorix.common;

import android.content.DialogInterface;

import com.elvorix.asset.Logger;
import com.elvorix.asset.ResultCallback;

/** A RETRY / QUIT dialog's answer: RETRY runs the callback's step again, QUIT ends the app. */
final class RetryAction implements ResultCallback {
	private JamLauncher launcher;
	private String msg;
	private int error;
	private Callback callback;

	RetryAction(JamLauncher launcher, String msg, int error, Callback callback) {
		this.launcher = launcher;
		this.msg = msg;
		this.error = error;
		this.callback = callback;
		Logger.error("launcher error " + error + ": " + msg);
	}

	@Override
	public void onLoadFailed(int resultCode) {
		// Only the positive button retries; any other result code quits.
		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
			Logger.info("retry after error " + error + ": " + msg);
			// callback is called without a null check, so a RETRY dialog needs a step to run.
			callback.call();
		} else {
			JamLauncher.finishAndExit(launcher);
		}
	}
}
