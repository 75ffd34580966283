package com.elvorix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvorix.asset.FileUtils;
import com.elvorix.asset.Logger;

import java.io.StringWriter;
import java.util.UUID;

import org.json.JSONObject;

/**
 * What the launcher and the game share for the life of the process: the loaded configs
 * (platform.json, package.json), the intent that started the app and the device id.
 */
public class AppContext {

	public static JSONObject platformConfig;
	public static JSONObject packageConfig;
	public static Intent launchIntent;

	private static String deviceId;

	/**
	 * The id is made once (ANDROID_ID, or a random UUID where there is none), kept in the app's
	 * preferences, and the same on every later call and start.
	 */
	public static synchronized String getDeviceID(Context context) {
		if (deviceId != null) {
			return deviceId;
		}
		SharedPreferences prefs = context.getSharedPreferences("jam_device", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString().replace("-", "");
			}
			prefs.edit().putString("device_id", id).apply();
		}
		deviceId = id;
		return deviceId;
	}

	/** Makes the device id ready and logs the device, once at the launcher's start. */
	public static String initDeviceInfo(Context context) {
		String info = "device:" + Build.MANUFACTURER + " " + Build.MODEL + " android:" + Build.VERSION.RELEASE
				+ " id:" + getDeviceID(context);
		Logger.info(info);
		return info;
	}

	/**
	 * The value of plugin -> key in platform.json: the loaded config when there is one, else the
	 * file read from the context's assets (the Application asks before any config is loaded).
	 * "" when the file, the plugin or the key is missing.
	 */
	public static String queryPluginConfig(Context context, String plugin, String key) {
		try {
			JSONObject config = platformConfig;
			if (config == null) {
				StringWriter text = new StringWriter();
				FileUtils.readTextResource(context.getResources(), "platform.json", text);
				config = new JSONObject(text.toString());
			}
			JSONObject pluginConfig = config.optJSONObject(plugin);
			return pluginConfig == null ? "" : pluginConfig.optString(key, "");
		} catch (Exception e) {
			Logger.error("query plugin config " + plugin + "." + key + " failed: " + e.toString());
			return "";
		}
	}
}
