package com.elvorix.common;

/** Told each stage of the launch (1 to 10, the index of its tip). */
interface StateListener {
	void onStateChanged(int stage, Object[] args);
}
