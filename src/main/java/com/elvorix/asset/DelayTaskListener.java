package com.elvorix.asset;

/** When a splash image has been shown its time, shows the next one (or ends the splash). */
public class DelayTaskListener {

	private SplashScreen splash;

	public DelayTaskListener(SplashScreen splash) {
		this.splash = splash;
	}

	public void onDelayFinished() {
		splash.showSplash();
	}
}
