/*
 * Asset kinds; manifest parsing picks one from the file suffix.
 */
package com.elvorix.asset;

public enum AssetType {
	NativeLibrary,
	Assets,
	Dex,
	Unknow;
}
