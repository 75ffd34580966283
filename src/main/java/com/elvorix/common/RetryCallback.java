package com.elvorix.common;

/** RETRY after a failed download: compares and downloads again (what is done stays done). */
final class RetryCallback implements Callback {
	private JamLauncher launcher;

	RetryCallback(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void call() {
		JamLauncher.startLogicDownload(launcher);
	}
}
