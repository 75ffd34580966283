package com.elvorix.common;

import com.elvorix.asset.AssetManifest;
import com.elvorix.asset.JsonFetchTask;

/**
 * The remote logic manifest becomes JamLauncher.remoteLogic and the download step runs; a failed
 * fetch or a manifest that does not parse gives a RETRY dialog that fetches it again.
 */
final class LogicFetchCallback implements JsonFetchTask.Listener {
	private JamLauncher launcher;

	LogicFetchCallback(JamLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void onFetched(String content, String error) {
		AssetManifest manifest = null;
		if (content != null) {
			try {
				manifest = new AssetManifest();
				manifest.parseXml(content);
			} catch (Exception e) {
				manifest = null;
				error = "bad remote logic manifest: " + e.toString();
			}
		}
		if (manifest != null) {
			launcher.remoteLogic = manifest;
			JamLauncher.startLogicDownload(launcher);
			return;
		}
		JamLauncher.askRetry(launcher, error, -4, new Callback() {
			@Override
			public void call() {
				launcher.fetchRemoteLogic();
			}
		});
	}
}
