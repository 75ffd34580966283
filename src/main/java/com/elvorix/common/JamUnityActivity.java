/*
 * Unity player activity that injects resources before the player's own onCreate runs and calls
 * ResourceInjector.invokeNativeFile after it. getPackageCodePath reports ResourceInjector's path
 * instead of the installed one.
 */
package com.elvorix.common;

import android.os.Bundle;

import com.elvorix.asset.Logger;
import com.elvorix.asset.ResourceInjector;
import com.elvorix.report.EventReporter;
import com.unity3d.player.UnityPlayerActivity;

public class JamUnityActivity extends UnityPlayerActivity {

    private static void callSuperOnCreate(JamUnityActivity activity, Bundle bundle) {
        activity.superOnCreate(bundle);
    }

    @Override
    public String getPackageCodePath() {
        return ResourceInjector.getApkPath(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger.info("JamUnity Activity start onCreate ...");

        EventReporter.report(1051,"");
        // Must precede superOnCreate so the player is created with the injected resources.
        ResourceInjector.initResources(this);
        EventReporter.report(1052,"");

        superOnCreate(bundle);

        ResourceInjector.invokeNativeFile(this);

        Logger.info("JamUnity Activity finish onCreate ...");
    }

    private void superOnCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
