package com.elvorix.asset;

/** The answer to a launcher dialog (Logger.alert): resultCode is the button pressed. */
public interface ResultCallback {
	void onLoadFailed(int resultCode);
}
