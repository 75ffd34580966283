package com.nortalio.sdk.log;

import android.util.Log;

/**
 * The SDK's log, tag "GBLog".
 */
public class GBLog {

    private static final String TAG = "GBLog";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
