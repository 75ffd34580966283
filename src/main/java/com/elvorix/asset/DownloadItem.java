package com.elvorix.asset;

import java.io.File;

/** One asset to download: from url to target, checked against md5 (zipMd5 for a zipped download). */
public class DownloadItem {
	public String name;
	public String url;
	public File target;
	public int size;
	public String md5;
	public int oldVersion;
	public int newVersion;
	public String zipMd5;

	public DownloadItem(String name, String url, File target, int size, String md5, int oldVersion, int newVersion, String zipMd5) {
		this.name = name;
		this.url = url;
		this.target = target;
		this.size = size;
		this.md5 = md5;
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
		this.zipMd5 = zipMd5;
	}

	public boolean isZipped() {
		return zipMd5 != null && !zipMd5.isEmpty();
	}

	@Override
	public String toString() {
		return name + " v" + oldVersion + "->v" + newVersion + " from " + url;
	}
}
