/*
 * Single notification SplashScreen sends when its image sequence ends.
 */
package com.elvorix.asset;

public interface SplashCallback {
	abstract void onSplashFinished();
}
