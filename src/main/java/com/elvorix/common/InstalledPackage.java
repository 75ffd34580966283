package com.elvorix.common;

/** What the installed package says of itself (package.json, platform.json, meta-data). */
final class InstalledPackage {
	int versionCode;
	int installedLvl;
	String versionUrl;
	String sdkAppId;
	String gameName;
}
