package com.elvorix.common;

/** The launcher's result goes to the activity: 0 starts the game, anything else ends the app. */
final class LaunchCompleteCallback implements Loader {
	private JamLaunchActivity activity;

	LaunchCompleteCallback(JamLaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void complete(int resultCode) {
		activity.onLaunchResult(resultCode);
	}
}
