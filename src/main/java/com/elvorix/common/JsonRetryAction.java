package com.elvorix.common;

/** RETRY after the version JSON could not be had: fetches it again. */
final class JsonRetryAction implements Callback {
	private JamLauncher launcher;

	JsonRetryAction(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void call() {
		launcher.loadVersionConfig();
	}
}
