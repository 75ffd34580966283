package com.elvorix.common;

/** RETRY when there was no network: checks the network again. */
final class NetworkErrorAction implements Callback {
	private JamLauncher launcher;

	NetworkErrorAction(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void call() {
		launcher.checkNetwork();
	}
}
