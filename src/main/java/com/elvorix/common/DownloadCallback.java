/*
 * Forwards the end of a LogicDownloadTask run, its result code and params unchanged, to
 * JamLauncher.deliverDownloadResult along with the launcher it was made for.
 */
package com.elvorix.common;

import com.elvorix.asset.LogicDownloadTask;

/** The end of the downloads goes to JamLauncher.onDownloadFinished. */
final class DownloadCallback implements LogicDownloadTask.Listener {
	private JamLauncher launcher;

	DownloadCallback(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void onDownloadFinished(int resultCode, Object[] params) {
		JamLauncher.deliverDownloadResult(launcher, resultCode, params);
	}
}
