package com.elvorix.common;

/** Each launch stage shows its tip (stage N is showTip(N, args)). */
final class LaunchProgressCallback implements StateListener {
	private JamLaunchActivity activity;

	LaunchProgressCallback(JamLaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStateChanged(int stage, Object[] args) {
		activity.showTip(stage, args);
	}
}
