/*
 * The five values a connection state can take: NO, WIFI, M4G, M3G and M2G.
 */
package com.elvorix.asset;

public enum NetworkType {
	NO,
	WIFI,
	M4G,
	M3G,
	M2G;
}
