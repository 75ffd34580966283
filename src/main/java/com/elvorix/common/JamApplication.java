/*
 * Sets the process up at application start. onCreate passes itself to initOnCreate, which starts
 * log uploading, file helpers and resource injection, then crash reporting with an id read from
 * plugin configuration.
 */
package com.elvorix.common;

import android.app.Application;

import com.elvorix.AppContext;
import com.elvorix.asset.FileUtils;
import com.elvorix.asset.ResourceInjector;
import com.elvorix.report.LogUploader;
import com.tencent.bugly.crashreport.CrashReport;

public class JamApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initOnCreate(this);
    }

    public static native int bin(String apkPath, String fileDir, String packageName);

    public static native int file(String filePath);

    /**
     * Static and taking any Application, so the same setup can run without this subclass.
     */
    public static void initOnCreate(Application app) {
        LogUploader.init(app);
        FileUtils.init(app);
        ResourceInjector.initResources(app);
        String buglyId = AppContext.queryPluginConfig(app, "BUGLY", "secret");
        CrashReport.initCrashReport(app.getBaseContext(), buglyId, true);
    }

}
