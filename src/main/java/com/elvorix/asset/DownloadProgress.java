package com.elvorix.asset;

import java.io.File;

/**
 * 下载进度
 */
public final class DownloadProgress {
	// 资源名字
	public String name;
	// 下载文件
	public File file;
	// 临时文件
	public File tempFile;
	// 下载的字节数
	public Long downloadedBytes;
	// 总共的字节数
	public Long totalBytes;
}
