package com.elvorix.common;

/** RETRY after the environment check failed: checks network and environment again. */
final class EnvRetryAction implements Callback {
	private JamLauncher launcher;

	EnvRetryAction(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void call() {
		launcher.checkNetwork();
	}
}
