package com.elvorix.asset;

import android.os.AsyncTask;

/**
 * Fetches a text document (the version JSON, a logic manifest) off the main thread and hands
 * it, or the error, to its listener on the main thread.
 */
public class JsonFetchTask extends AsyncTask<Void, Void, String> {

	public interface Listener {
		/** content is null when the fetch failed; error then tells why. */
		void onFetched(String content, String error);
	}

	private String url;
	private Listener listener;
	private String error;

	public JsonFetchTask(String url, Listener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		Logger.info("fetch " + url);
		try {
			return HttpClient.request(url).connectTimeout(10000).readTimeout(10000).readText();
		} catch (Exception e) {
			error = "fetch " + url + " failed: " + e.toString();
			Logger.error(error);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String content) {
		listener.onFetched(content, error);
	}
}
