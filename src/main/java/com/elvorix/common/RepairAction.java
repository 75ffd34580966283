package com.elvorix.common;

import android.content.DialogInterface;

import com.elvorix.asset.Logger;
import com.elvorix.asset.ResultCallback;

/** A REPAIR / QUIT dialog's answer: REPAIR cleans up and checks again, QUIT ends the app. */
final class RepairAction implements ResultCallback {
	private JamLauncher launcher;
	private String msg;
	private int error;

	RepairAction(JamLauncher launcher, String msg, int error) {
		this.launcher = launcher;
		this.msg = msg;
		this.error = error;
		Logger.error("launcher error " + error + ": " + msg);
	}

	@Override
	public void onLoadFailed(int resultCode) {
		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
			Logger.info("repair after error " + error + ": " + msg);
			launcher.onRetryAction(error);
		} else {
			JamLauncher.finishAndExit(launcher);
		}
	}
}
