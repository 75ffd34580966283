package com.elvorix.asset;

import android.os.AsyncTask;
import android.os.SystemClock;

/** Waits the given milliseconds off the main thread, then tells its listener on the main thread. */
public class DelayTask extends AsyncTask<Integer, Void, Void> {

	private DelayTaskListener listener;

	public DelayTask(DelayTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Integer... millis) {
		SystemClock.sleep(millis[0].intValue());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onDelayFinished();
	}
}
