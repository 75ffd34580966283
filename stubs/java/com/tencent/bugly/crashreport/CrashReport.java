// A plain stand-in for the crash reporter's SDK (com.tencent.bugly.crashreport.CrashReport); the
// real SDK is not part of this project. initCrashReport keeps the app id and puts a handler in front
// of the thread's default one that logs each uncaught crash (with the app id), then passes it on.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReportStandIn";
    private static String appId;
    private static boolean installed;

    public static synchronized void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
        Log.i(TAG, "init for " + context.getPackageName() + " app id " + id + (debug ? " (debug)" : ""));
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "crash in " + thread.getName() + " (app id " + appId + ")", e);
                if (next != null) {
                    next.uncaughtException(thread, e);
                }
            }
        });
    }
}
