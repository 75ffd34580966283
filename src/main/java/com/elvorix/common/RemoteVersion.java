package com.elvorix.common;

/** What the update server's version JSON says. */
final class RemoteVersion {
	int logicVersion;
	String resUrl;
	String resQueryUrl;
	int appVersion;
	String saUrl;
}
