/*
 * Wraps the AppsFlyer library as a lazily created singleton bound to the first Activity passed to
 * getIntance. init reads the AppsFlyer key from manifest meta-data, turns on uninstall tracking
 * unless the sender id resource is "0", then starts tracking. The do* methods send an in-app event
 * on every call, while event1 to event6 each send once, guarded by a boolean kept in that event's
 * own SharedPreferences file. Events 1 to 5 also call GBHttpHelper.af_event_backup with their
 * number, and doGBPurchase triggers the one-time event6Purchase.
 */
package com.nortalio.sdk.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.nortalio.sdk.R;
import com.nortalio.sdk.http.GBHttpHelper;

import java.util.HashMap;
import java.util.Map;

public class GBAppsFlyer {
	public String userid = "";
	private static GBAppsFlyer instance = null;
	/**
	 * Static, so every method uses the activity captured on the first getIntance call, held for
	 * the life of the process.
	 */
	private static Activity activity = null;
	public static final String LOG_TAG = "GBStatisticsAppsFlyer";
	private GBAppsFlyer(){
	}

	/**
	 * Synchronized so concurrent first calls create one instance; once it exists, the activity
	 * argument is ignored.
	 */
	public static synchronized GBAppsFlyer getIntance(Activity activity){
		if(instance==null){
			instance = new GBAppsFlyer();
			GBAppsFlyer.activity =activity;
		}
		return instance;
	}

	public void init(){
		// The listener only logs attribution data and failures; nothing from it is stored.
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				for (String attrName : conversionData.keySet()) {
					Log.d(LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
				}
			}

			@Override
			public void onInstallConversionFailure(String errorMessage) {
				Log.d(LOG_TAG, "error getting conversion data: " + errorMessage);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> conversionData) {
				printMap(conversionData);
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				Log.d(LOG_TAG, "error onAttributionFailure : " + errorMessage);
			}

			private void printMap(Map<String, String> map) {
				for (String key : map.keySet()) {
					Log.d(LOG_TAG, key + "=" + map.get(key));
				}
			}
		};

		try
		{
			// GET_META_DATA is needed for ai.metaData to be filled; if it is null or anything else
			// throws, the catch below prints the trace and tracking is never started.
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			String senderKey = activity.getResources().getString(R.string.firebase_sender_id);
			String appKey = ai.metaData.getString("APPSFLYER_KEY");

			Log.d("CH_logs", "appsFlyerKey:" + appKey);
			AppsFlyerLib.getInstance().setDebugLog(true);
			Log.d("CH_logs", "senderKey:" + senderKey);
			String pushID = "0";

			// A sender id of "0" skips uninstall tracking; any other value is passed to
			// enableUninstallTracking.
			if (!senderKey.equals(pushID)) {
				Log.d("CH_logs", "senderKey:" + senderKey);
				AppsFlyerLib.getInstance().enableUninstallTracking(senderKey);
			}


			// init runs before startTracking, and both use this activity's context and
			// application.
			AppsFlyerLib.getInstance().init(appKey, conversionListener, activity);
			AppsFlyerLib.getInstance().startTracking(activity.getApplication());
		}
		catch (Exception e){e.printStackTrace();}
	}

	//導入內購用
	public void doGBPurchase(String productNumber,int price) {
		// Currency is fixed to TWD and revenue is the int price; doGBPurchase("gold_60", 30) sends
		// content id gold_60, TWD, revenue 30, then calls event6Purchase.
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put(AFInAppEventParameterName.CONTENT_ID, productNumber);
		eventValues.put(AFInAppEventParameterName.CURRENCY, "TWD");
		eventValues.put(AFInAppEventParameterName.REVENUE, price);
		AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.PURCHASE, eventValues);
		event6Purchase();
	}

	public void doGBCreateRole() {
		AppsFlyerLib.getInstance().trackEvent(activity, "af_create_role", null);
	}

	public void doGBAchievedLevel(String LevelData) {
		// Each level becomes its own event name: LevelData "3" gives the LEVEL_ACHIEVED constant
		// followed by "_3".
		AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.LEVEL_ACHIEVED+"_"+LevelData, null);
	}

	public void doGBFirstUserType(String userType) {
		// Two events per call: one named with the user type, one shared by all types.
		AppsFlyerLib.getInstance().trackEvent(activity, "af_first_user_type_"+ userType, null);
		AppsFlyerLib.getInstance().trackEvent(activity, "af_first_all_user_type", null);
	}

	public void doGBFirstPurchase() {
		AppsFlyerLib.getInstance().trackEvent(activity, "af_first_purchase", null);
	}

	public void doGBFirstPurchase5000() {
		AppsFlyerLib.getInstance().trackEvent(activity, "af_purchase_5000", null);
	}

	public void doGBFirstPurchase10000() {
		AppsFlyerLib.getInstance().trackEvent(activity, "af_purchase_10000", null);
	}

	//每次进入时间
	public void  eventStartAppEveryTime() {
		Log.d("CH_log","GBAppsFlyer "+"eventStartAppEveryTime");
		AppsFlyerLib.getInstance().trackEvent(activity, "af_open_app_event_every_time", null);
	}

	//app启动
	public void event1StartApp(){
		// The flag defaults to true, so the first call sends; commit then writes false
		// synchronously and later calls skip until app data is cleared.
		Boolean isSendEvent = activity.getSharedPreferences("GBAppsFlyer_event1",Context.MODE_PRIVATE).getBoolean("isSendEvent",true);
		if (isSendEvent) {
			Log.d("CH_log","GBAppsFlyer "+"event1StartApp");
			AppsFlyerLib.getInstance().trackEvent(activity, "af_event1_open_app", null);
			// The backup call runs before the flag is committed, so if it throws, the flag stays
			// true and the next call sends the event again.
			GBHttpHelper.getInstance().af_event_backup(1);
			activity.getSharedPreferences("GBAppsFlyer_event1",Context.MODE_PRIVATE).edit().putBoolean("isSendEvent",false).commit();
		}
	}

	//Loading前
	public void event2BeforeLoading(){
		// Same once-only pattern as event1StartApp, with its own preferences file and backup
		// number 2.
		Boolean isSendEvent = activity.getSharedPreferences("GBAppsFlyer_event2",Context.MODE_PRIVATE).getBoolean("isSendEvent",true);
		if (isSendEvent) {
			Log.d("CH_log","GBAppsFlyer "+"event2BeforeLoading");
			AppsFlyerLib.getInstance().trackEvent(activity, "af_event2_before_loading", null);
			GBHttpHelper.getInstance().af_event_backup(2);
			activity.getSharedPreferences("GBAppsFlyer_event2",Context.MODE_PRIVATE).edit().putBoolean("isSendEvent",false).commit();
		}
	}

	//Loading後
	public void event3AfterLoading(){
		// Same once-only pattern, own file, backup number 3.
		Boolean isSendEvent = activity.getSharedPreferences("GBAppsFlyer_event3",Context.MODE_PRIVATE).getBoolean("isSendEvent",true);
		if (isSendEvent) {
			Log.d("CH_log","GBAppsFlyer "+"event3AfterLoading");
			AppsFlyerLib.getInstance().trackEvent(activity, "af_event3_after_loading", null);
			GBHttpHelper.getInstance().af_event_backup(3);
			activity.getSharedPreferences("GBAppsFlyer_event3",Context.MODE_PRIVATE).edit().putBoolean("isSendEvent",false).commit();
		}
	}

	//登入成功後
	public void event4AfterLogin(){
		// Same once-only pattern, own file, backup number 4.
		Boolean isSendEvent = activity.getSharedPreferences("GBAppsFlyer_event4",Context.MODE_PRIVATE).getBoolean("isSendEvent",true);
		if (isSendEvent) {
			Log.d("CH_log","GBAppsFlyer "+"event4AfterLogin");
			AppsFlyerLib.getInstance().trackEvent(activity, "af_event4_after_login", null);
			GBHttpHelper.getInstance().af_event_backup(4);
			activity.getSharedPreferences("GBAppsFlyer_event4",Context.MODE_PRIVATE).edit().putBoolean("isSendEvent",false).commit();
		}
	}

	//進遊戲
	public void event5AfterEnterGame(){
		// Same once-only pattern, own file, backup number 5.
		Boolean isSendEvent = activity.getSharedPreferences("GBAppsFlyer_event5",Context.MODE_PRIVATE).getBoolean("isSendEvent",true);
		if (isSendEvent) {
			Log.d("CH_log","GBAppsFlyer "+"event5AfterEnterGame");
			AppsFlyerLib.getInstance().trackEvent(activity, "af_event5_after_enter_game", null);
			GBHttpHelper.getInstance().af_event_backup(5);
			activity.getSharedPreferences("GBAppsFlyer_event5",Context.MODE_PRIVATE).edit().putBoolean("isSendEvent",false).commit();
		}
	}

	//第一次購買
	public void event6Purchase(){
		// Unlike events 1 to 5, no backup call is made; since doGBPurchase calls this on every
		// purchase, only the first purchase sends it.
		Boolean isSendEvent = activity.getSharedPreferences("GBAppsFlyer_event6",Context.MODE_PRIVATE).getBoolean("isSendEvent",true);
		if (isSendEvent) {
			Log.d("CH_log","GBAppsFlyer "+"event6Purchase");
			AppsFlyerLib.getInstance().trackEvent(activity, "af_event6_after_purchase", null);
			activity.getSharedPreferences("GBAppsFlyer_event6",Context.MODE_PRIVATE).edit().putBoolean("isSendEvent",false).commit();
		}
	}

}
