package com.nortalio.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Facts about the device: the network state, and the id a guest account is bound to.
 */
public class DevicesInfo {

    private static DevicesInfo instance;

    private DevicesInfo() {
    }

    public static synchronized DevicesInfo getInstance(Activity activity) {
        if (instance == null) {
            instance = new DevicesInfo();
        }
        return instance;
    }

    public boolean isNetworkConnected(Activity activity) {
        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * ANDROID_ID, or else an id made once and kept (it survives logout, so the guest account
     * stays the same on this device).
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("nortalio_device", Context.MODE_PRIVATE);
        id = sp.getString("device_id", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).commit();
        }
        return id;
    }
}
