package com.nortalio.sdk.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether the app may draw windows over other apps (the older float windows need it).
 */
public class PermissionFloatWindowUtils {

    private static PermissionFloatWindowUtils instance;

    private PermissionFloatWindowUtils() {
    }

    public static synchronized PermissionFloatWindowUtils getInstance() {
        if (instance == null) {
            instance = new PermissionFloatWindowUtils();
        }
        return instance;
    }

    public boolean checkCanShowFloatWindow(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(activity);
        }
        return true;
    }
}
