/*
 * Logs the error as soon as the dialog's action is built, and on any answer logs again and ends
 * the app through the launcher.
 */
package com.elvorix.common;

import com.elvorix.asset.Logger;
import com.elvorix.asset.ResultCallback;

/** A QUIT-only dialog's answer: the app ends. */
final class QuitAction implements ResultCallback {
	private JamLauncher launcher;
	private String msg;
	private int error;

	QuitAction(JamLauncher launcher, String msg, int error) {
		this.launcher = launcher;
		this.msg = msg;
		this.error = error;
		Logger.error("launcher error " + error + ": " + msg);
	}

	@Override
	public void onLoadFailed(int resultCode) {
		Logger.info("quit after error " + error + ": " + msg);
		JamLauncher.finishAndExit(launcher);
	}
}
