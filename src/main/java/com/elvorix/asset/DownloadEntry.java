/*
 * Pairs a download task with its retry count and error text.
 */
package com.elvorix.asset;

public final class DownloadEntry {
	// 下载任务
	public DownloadTask task;
	// 重试次数
	public int retryCount = 0;
	// 错误代码
	public String error = null;
}
