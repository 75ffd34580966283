package com.elvorix.common;

/** RETRY after the downloaded manifest could not be saved: saves it again, then starts the game. */
final class NetworkRetryCallback implements Callback {
	private JamLauncher launcher;

	NetworkRetryCallback(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void call() {
		launcher.applyRemoteLogic();
	}
}
