package com.elvorix.common;

/** Told when the launcher is done: 0 starts the game. */
interface Loader {
	void complete(int resultCode);
}
