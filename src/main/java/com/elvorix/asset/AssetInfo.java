/*
 * One asset entry read from the manifest; toString prints its name, version and md5.
 */
package com.elvorix.asset;

public final class AssetInfo {
	public AssetType type;
	public String md5;
	public String name;
	public int size;
	public int version;
	public String zipMd5;

	@Override
	public final String toString() {
		return (((("Logic Res:" + this.name) + " version:") + this.version) +
				" md5:") + this.md5;
	}
}
