/*
 * Hosts the Unity game activity and forwards each overridden callback to two singletons,
 * PluginMiddleware first and then SDKMiddleware. onCreate records the launch intent, initialises
 * AppUtils, loads two shared JSON configs into AppContext, and then initialises and creates both
 * middlewares. Most callbacks also send a numbered event through EventReporter, some before and
 * some after calling super.
 */
package com.ralsarel;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elvorix.AppContext;
import com.elvorix.report.EventReporter;
import com.elvorix.common.JamUnityActivity;
import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.PluginMiddleware;
import com.elvorix.u3dplugins.SDKMiddleware;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityMainActivity extends JamUnityActivity {
	/**
	 * Parses platform.json and package.json from streaming assets as UTF-8 JSON into static
	 * AppContext fields, only while a field is still null, so a recreated activity keeps the
	 * configs parsed on first launch.
	 */
	void loadConfig() {
		try {
			if (AppContext.platformConfig == null) {
				AppContext.platformConfig = new JSONObject(new String(AppUtils.loadFromStreamingAssets("platform.json"), Charset.forName("UTF-8")));
			}
			if (AppContext.packageConfig == null) {
				AppContext.packageConfig = new JSONObject(new String(AppUtils.loadFromStreamingAssets("package.json"), Charset.forName("UTF-8")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AppUtils.logE("Can not load config form assets:" + e.toString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginMiddleware.getInstance().onActivityResult(requestCode, resultCode, data);
		SDKMiddleware.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		EventReporter.report(1509, "App_onBackPressed");
		super.onBackPressed();
		PluginMiddleware.getInstance().onActivityBackPressed();
		SDKMiddleware.getInstance().onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PluginMiddleware.getInstance().onActivityConfigurationChanged(newConfig);
		SDKMiddleware.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first creation stores its intent; later recreations leave the stored launch
		// intent unchanged.
		if(AppContext.launchIntent == null)
			AppContext.launchIntent = getIntent();

		// Requests a 32-bit window surface with no alpha channel.
		getWindow().setFormat(PixelFormat.RGBX_8888);

		// load config from assets
		AppUtils.init(this);
		// Runs after AppUtils.init has been given this activity, because the config files are read
		// through AppUtils.
		loadConfig(); 

		EventReporter.report(1500, "App_onCreate");
		// Both middlewares are initialised before either receives onCreate, and the events
		// reported on either side mark the two phases.
		PluginMiddleware.getInstance().initialize(this);
		SDKMiddleware.getInstance().initialize(this);
		EventReporter.report(1501, "App_SDK_PLUGIN init success");
		
		PluginMiddleware.getInstance().onCreate();
		SDKMiddleware.getInstance().onCreate();
		EventReporter.report(1502, "App_SDK_PLUGIN onCreate");
	}

	@Override
	protected void onDestroy() {
		EventReporter.report(1507, "App_onDestroy");
		super.onDestroy();
		PluginMiddleware.getInstance().onDestroy();
		SDKMiddleware.getInstance().onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key code is appended to the event name, so a back press (keyCode 4) reports
		// App_onKeyDown_4.
		EventReporter.report(1508, "App_onKeyDown_" + keyCode);
		super.onKeyDown(keyCode, event);
		// True when PluginMiddleware consumes the key; SDKMiddleware is asked only when it did
		// not, because || short-circuits, and super's result does not affect the return.
		return PluginMiddleware.getInstance().onKeyDown(keyCode, event)
				|| SDKMiddleware.getInstance().onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PluginMiddleware.getInstance().onNewIntent(intent);
		SDKMiddleware.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		EventReporter.report(1505, "App_onPause");
		super.onPause();
		PluginMiddleware.getInstance().onPause();
		SDKMiddleware.getInstance().onPause();
	}

	/**
	 * The platform delivers this result only from API 23, when runtime permissions exist; both
	 * middlewares receive the same arrays.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PluginMiddleware.getInstance().onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		SDKMiddleware.getInstance().onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

	@Override
	protected void onRestart() {
		EventReporter.report(1510, "App_onRestart");
		super.onRestart();
		PluginMiddleware.getInstance().onRestart();
		SDKMiddleware.getInstance().onRestart();
	}

	@Override
	protected void onResume() {
		EventReporter.report(1506, "App_onResume");
		super.onResume();
		PluginMiddleware.getInstance().onResume();
		SDKMiddleware.getInstance().onResume();
	}

	@Override
	protected void onStart() {
		EventReporter.report(1503, "App_onStart");
		super.onStart();
		PluginMiddleware.getInstance().onStart();
		SDKMiddleware.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		EventReporter.report(1504, "App_onStop");
		super.onStop();
		PluginMiddleware.getInstance().onStop();
		SDKMiddleware.getInstance().onStop();
	}
}
