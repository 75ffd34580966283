/*
 * Holds one download's URL, target file, expected size and md5, and derives a thread count from
 * the size. isComplete checks the file on disk against the md5 through FileUtils.getMd5.
 */
package com.elvorix.asset;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.util.List;

public class DownloadTask {
	protected String url;
	protected File file;
	protected String md5;
	protected long size;
	protected int threadCount;

	public DownloadTask() {
		super();
	}

	public DownloadTask(String url, File file, long size, String md5) {
		this.threadCount = 1;
		this.url = url;
		this.file = file;
		this.md5 = md5;
		this.size = size;

		// Integer steps, capped at 20: 1,200,000 bytes gives 2400, then 2, plus one, so 3 threads.
		this.threadCount = ((int) this.size / 500 / 1024) + 1;
		if (this.threadCount > 20) {
			this.threadCount = 20;
		}
	}

	private static boolean isServiceRunning(
			Context context,
			String className) {
		ActivityManager manager = 
				(ActivityManager) (context.getSystemService
				(Context.ACTIVITY_SERVICE));
		// Checks at most 40 running services by exact class name.
		List services = manager.getRunningServices(40);
		int i = services.size();
		boolean stop = false;
		if (i <= 0) {
			return false;
		}
		for (int j = 0;;) {
			if (j >= services.size()) {
				break;
			}
			if (!((ActivityManager.RunningServiceInfo) services.get(j)).service.getClassName()
					.toString().equals(className)) {
				j = j + 1;
			} else {
				stop = true;
				break;
			}
		}
		return stop;
	}

	public final boolean isComplete(boolean flag) {
		// A null or empty md5 accepts any existing file.
		if (this.file.exists())
			if ((this.md5 == null) || (this.md5.isEmpty())
					|| (this.md5.equals(FileUtils.getMd5(this.file))))
				return true;
		return false;
	}
}
