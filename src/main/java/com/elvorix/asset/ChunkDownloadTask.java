/*
 * DownloadTask subclass with chunk fields; its only constructor is private and forwards url, file,
 * size and md5.
 */
package com.elvorix.asset;

import java.io.File;

/**
 * 分段下载任务
 * 
 */
public final class ChunkDownloadTask extends DownloadTask {
	private String sourceUrl;
	private String savePath;
	private String checksum;
	private int startIndex;
	private int endIndex;
	private long offset;

	private ChunkDownloadTask(String url, File file, long size, String md5) {
		super(url, file, size, md5);
	}
}
