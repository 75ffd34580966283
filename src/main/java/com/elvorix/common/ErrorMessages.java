package com.elvorix.common;

import java.util.HashMap;

/** JamLauncher's error codes -> the launcher string keys of their dialog messages. */
final class ErrorMessages extends HashMap<Integer, String> {

	ErrorMessages(JamLauncher launcher) {
		put(-1, "ERR_LOGIC_IO");
		put(-2, "ERR_CONFIG");
		put(-4, "ERR_VERSION_FETCH");
		put(-7, "ERR_LOCAL_LOGIC");
		put(-10, "ERR_LOGIC_START");
		put(-11, "ERR_DOWNLOAD");
		put(-12, "ERR_UNKNOWN");
		put(-13, "ERR_LOGIC_WRITE");
		put(-16, "ERR_CLEANUP");
		put(-17, "ERR_NETWORK");
		put(-18, "ERR_ENVIRONMENT");
		put(-21, "ERR_VERSION_CODE");
	}
}
