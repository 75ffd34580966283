package com.elvorix.common;

import com.elvorix.asset.JsonFetchTask;

import org.json.JSONException;
import org.json.JSONObject;

/** The version JSON goes to JamLauncher.onVersionJson; a failed fetch or bad JSON to a RETRY dialog. */
final class VersionFetchCallback implements JsonFetchTask.Listener {
	private JamLauncher launcher;

	VersionFetchCallback(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void onFetched(String content, String error) {
		JSONObject json = null;
		if (content != null) {
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				error = "bad version json: " + e.toString();
			}
		}
		if (json == null) {
			JamLauncher.askRetry(launcher, error, -4, new JsonRetryAction(launcher));
			return;
		}
		JamLauncher.deliverVersionJson(launcher, json);
	}
}
