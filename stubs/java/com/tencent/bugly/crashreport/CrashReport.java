// A plain stand-in for the crash reporter's SDK (com.tencent.bugly.crashreport.CrashReport); the
// real SDK is not part of this project. initCrashReport keeps the app id and logs it.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReportStandIn";
    private static String appId;

    public static synchronized void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
        Log.i(TAG, "init for " + context.getPackageName() + " app id " + appId + (debug ? " (debug)" : ""));
    }
}
