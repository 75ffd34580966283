package com.elvorix.common;

/** The step a RETRY button runs again. */
interface Callback {
	void call();
}
