/*
 * Turns each progress report of the logic download into updates on the launcher screen. Every call
 * sets the stage-6 tip with the file number and count, the bar and the percent. The speed and the
 * next game tip change only when at least UPDATE_MILLIS have passed since the last such change or
 * when done has reached total. The time of that change is kept in the activity's lastUpdateTime,
 * so all callbacks on that activity share it. The average speed is measured from when this object
 * was built.
 */
package com.elvorix.common;

import com.elvorix.asset.DownloadProgress;
import com.elvorix.asset.LogicDownloadTask;

import java.util.Locale;

/**
 * Shows the download on the launcher screen: the tip "file i of count", the bar and the percent,
 * and at the first call, about once a second and at the end the average speed and the next game tip.
 */
final class ProgressCallback implements LogicDownloadTask.ProgressListener {
	private static final long UPDATE_MILLIS = 1000;

	private JamLauncher launcher;
	private int count;
	private long startTime;
	private int tipIndex;

	ProgressCallback(JamLauncher launcher, int count) {
		this.launcher = launcher;
		this.count = count;
		this.startTime = System.currentTimeMillis();
	}

	@Override
	public void onProgress(int index, DownloadProgress progress) {
		JamLaunchActivity activity = launcher.activity;
		if (activity == null) {
			return;
		}
		long done = progress.downloadedBytes.longValue();
		long total = progress.totalBytes.longValue();
		// The percent is capped at 100, and a total of 0 or less shows 100; e.g. 3,500,000 of
		// 7,000,000 bytes gives 50.
		int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 100;
		// index starts at 0, so the shown number is index + 1, capped at count; an index past the
		// end still reads count of count.
		activity.showTip(6, Integer.valueOf(Math.min(index + 1, count)), Integer.valueOf(count));
		if (activity.progressBar != null) {
			activity.progressBar.setProgress(percent);
		}
		if (activity.percentView != null) {
			activity.percentView.setText(String.format(activity.percentFormat, Integer.valueOf(percent)));
		}
		long now = System.currentTimeMillis();
		if (now - activity.lastUpdateTime < UPDATE_MILLIS && done < total) {
			return;
		}
		if (activity.speedView != null) {
			// elapsed is at least 1 ms, so the division is never by zero; e.g. 2,048,000 bytes in
			// 4,000 ms gives 512,000 bytes per second, shown as 500.0 KB.
			long elapsed = Math.max(1, now - startTime);
			activity.speedView.setText(String.format(activity.speedFormat, formatSize(done * 1000 / elapsed)));
		}
		if (activity.littleTipsView != null && activity.gameTips != null && activity.gameTips.length > 0) {
			// tipIndex grows on each timed update and wraps by modulo, so the game tips repeat in
			// order.
			activity.littleTipsView.setText(activity.gameTips[tipIndex++ % activity.gameTips.length]);
		}
		activity.lastUpdateTime = now;
	}

	/**
	 * Below 1024 the size is plain bytes, below 1 MiB it is KB with one decimal, otherwise MB;
	 * Locale.US keeps the decimal point a dot.
	 */
	private static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		}
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}
}
