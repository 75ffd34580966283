package com.elvorix.asset;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Downloads the DownloadItems of a hot update one by one off the main thread. Each goes to a temp
 * file beside its target; a zipped one (zipMd5 set) must match zipMd5 and is unpacked (its single
 * entry), then the file must match md5 before it replaces the target. A failed item is tried
 * MAX_TRIES times. Progress and the end are told on the main thread:
 * onDownloadFinished(0, {}) or (code, {name, message}) with code -1 (a file could not be written),
 * -2 (the download failed) or -6 (the file does not match its md5).
 */
public class LogicDownloadTask extends AsyncTask<List, Object, Object[]> {

	public interface Listener {
		void onDownloadFinished(int resultCode, Object[] params);
	}

	public interface ProgressListener {
		/** index: the item being downloaded; progress: bytes of all items, done and total. */
		void onProgress(int index, DownloadProgress progress);
	}

	private static final int MAX_TRIES = 3;
	private static final int PUBLISH_STEP = 64 * 1024;
	private static LogicDownloadTask last;

	private String resQueryUrl;
	private String resUrl;
	private Listener listener;
	private ProgressListener progressListener;
	private int failCode;

	public LogicDownloadTask(String resQueryUrl, String resUrl, Listener listener, ProgressListener progressListener) {
		this.resQueryUrl = resQueryUrl;
		this.resUrl = resUrl;
		this.listener = listener;
		this.progressListener = progressListener;
		last = this;
	}

	/** A new task with the settings of the last one made (a task runs only once). */
	public static LogicDownloadTask getInstance() {
		if (last == null) {
			throw new IllegalStateException("no logic download was set up");
		}
		return new LogicDownloadTask(last.resQueryUrl, last.resUrl, last.listener, last.progressListener);
	}

	@Override
	protected Object[] doInBackground(List... lists) {
		List items = lists[0];
		Logger.info("download " + items.size() + " logic files from " + resUrl + " (query " + resQueryUrl + ")");
		long total = 0;
		for (Object item : items) {
			total += ((DownloadItem) item).size;
		}
		long done = 0;
		for (int i = 0; i < items.size(); ++i) {
			DownloadItem item = (DownloadItem) items.get(i);
			DownloadEntry entry = new DownloadEntry();
			entry.task = new DownloadTask(item.url, item.target, item.size, item.md5);
			while (!entry.task.isComplete(false)) {
				entry.error = fetch(item, i, done, total);
				if (entry.error == null) {
					break;
				}
				entry.retryCount++;
				Logger.error("download " + item + " failed (" + entry.retryCount + "/" + MAX_TRIES + "): " + entry.error);
				if (entry.retryCount >= MAX_TRIES) {
					return new Object[] {Integer.valueOf(failCode), item.name, entry.error};
				}
			}
			done += item.size;
			publish(i, item, done, total);
			Logger.info("downloaded " + item);
		}
		return new Object[] {Integer.valueOf(0)};
	}

	// Returns null when item.target holds the checked file, else the error (failCode set).
	private String fetch(DownloadItem item, int index, long done, long total) {
		File temp = new File(item.target.getPath() + ".tmp");
		String error = download(item, temp, index, done, total);
		if (error != null) {
			temp.delete();
			return error;
		}
		if (item.isZipped()) {
			if (FileUtils.compareMd5(temp, item.zipMd5) != 0) {
				temp.delete();
				failCode = -6;
				return "md5 of the zip of " + item.name + " is not " + item.zipMd5;
			}
			File unzipped = new File(item.target.getPath() + ".unzip");
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(temp))) {
				if (zip.getNextEntry() == null) {
					throw new IOException("empty zip");
				}
				FileUtils.copy(zip, unzipped);
			} catch (IOException e) {
				unzipped.delete();
				failCode = -6;
				return "can not unpack " + item.name + ": " + e.toString();
			} finally {
				temp.delete();
			}
			temp = unzipped;
		}
		if (FileUtils.compareMd5(temp, item.md5) != 0) {
			temp.delete();
			failCode = -6;
			return "md5 of " + item.name + " is not " + item.md5;
		}
		if ((item.target.exists() && !item.target.delete()) || !temp.renameTo(item.target)) {
			temp.delete();
			failCode = -1;
			return "can not write " + item.target.getAbsolutePath();
		}
		return null;
	}

	private String download(DownloadItem item, File temp, int index, long done, long total) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			try {
				conn = HttpClient.request(item.url).connectTimeout(10000).readTimeout(15000).open();
				int code = conn.getResponseCode();
				if (code / 100 != 2) {
					failCode = -2;
					return "HTTP " + code + " for " + item.url;
				}
				in = conn.getInputStream();
			} catch (IOException e) {
				failCode = -2;
				return "download " + item.url + " failed: " + e.toString();
			}
			OutputStream out;
			try {
				File parent = temp.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				out = new FileOutputStream(temp);
			} catch (IOException e) {
				failCode = -1;
				return "can not write " + temp.getAbsolutePath() + ": " + e.toString();
			}
			try {
				byte[] buffer = new byte[8192];
				long read = 0;
				long published = 0;
				while (true) {
					int n;
					try {
						n = in.read(buffer);
					} catch (IOException e) {
						failCode = -2;
						return "download " + item.url + " failed: " + e.toString();
					}
					if (n < 0) {
						break;
					}
					out.write(buffer, 0, n);
					read += n;
					if (read - published >= PUBLISH_STEP) {
						published = read;
						publish(index, item, done + Math.min(read, item.size), total);
					}
				}
			} catch (IOException e) {
				failCode = -1;
				return "can not write " + temp.getAbsolutePath() + ": " + e.toString();
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					Logger.error(e.toString());
				}
			}
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error(e.toString());
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void publish(int index, DownloadItem item, long downloaded, long total) {
		DownloadProgress progress = new DownloadProgress();
		progress.name = item.name;
		progress.file = item.target;
		progress.tempFile = new File(item.target.getPath() + ".tmp");
		progress.downloadedBytes = Long.valueOf(downloaded);
		progress.totalBytes = Long.valueOf(total);
		publishProgress(Integer.valueOf(index), progress);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		progressListener.onProgress(((Integer) values[0]).intValue(), (DownloadProgress) values[1]);
	}

	@Override
	protected void onPostExecute(Object[] result) {
		int code = ((Integer) result[0]).intValue();
		listener.onDownloadFinished(code, code == 0 ? new Object[0] : new Object[] {result[1], result[2]});
	}
}
