/*
 * Adapts the middleware's requests to the GBSdkAPI singleton and turns its asynchronous responses
 * into JSON results for Unity through the static SDKMiddleware.on* methods. uid, token and extra
 * hold the last successful login and are replayed when login is asked for while a session exists.
 * flagChangeAccount makes the next successful login report as an account change, and roleLevel
 * keeps the latest game-event level for pay. onCreate has to run before init, login, logout or
 * emitGameEvent, since only it assigns gbSdkAPI and registers mGbCallback.
 */
package com.ralsarel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.elvorix.report.EventReporter;
import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.SDKBase;
import com.elvorix.u3dplugins.SDKMiddleware;

import java.util.HashMap;

public class HMSDKInstance extends SDKBase {

	/**
	 * Set by changeAccount and cleared by the next successful LOGIN response, which then goes to
	 * onChangeAccount instead of onLogin.
	 */
	boolean flagChangeAccount;
	Activity activity;
	GBSdkAPI gbSdkAPI;
	String uid = "";
	String token = "";
	String extra = "";
	/**
	 * Updated by role-login and level-up events and sent in every pay request; empty until one of
	 * those events arrives.
	 */
	String roleLevel = "";

	static String clientID = "YOUR_CLIENT_ID";
	static String clientSecret = "YOUR_CLIENT_SECRET";
	static String gamecode = "YOUR_GAME_CODE";
	static String paykey = "YOUR_PAY_KEY";

	/**
	 * Captured once, so the middleware's activity must already be set, as SDKMiddleware.initialize
	 * does before constructing this.
	 */
	public HMSDKInstance(SDKMiddleware mw) {
		super(mw);
		activity = mw.currentActivity();
	}

	
	@Override
	public String getChannelInfo() {
		return AppUtils.wrapToJson("channelName", "heima");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		AppUtils.logD("执行 OnCreat!");
		gbSdkAPI = GBSdkAPI.getInstance();
		gbSdkAPI.registeredCallback(mGbCallback);

	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.logD("执行 OnResume！");
		// The SDK's resume hook runs only while a user is logged in; onPause below needs only
		// gbSdkAPI to exist.
		if (gbSdkAPI != null && gbSdkAPI.isLogin()) {
			gbSdkAPI.onResume(activity);
		}
	}

	@Override
	public void init(String cpArgs) {
		AppUtils.logD("SDK init !!!");		
		try {
			// Only the exact PACKAGETYPE meta-data value google sets isGoogleMode; the outcome
			// arrives later in the INIT response.
			String packageType = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA).metaData.getString("PACKAGETYPE");
			boolean isGoogleMode = packageType.equals("google");
			gbSdkAPI.init(activity, clientID, clientSecret, gamecode, paykey, 0, isGoogleMode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reported on every call, even when the package lookup fails; 1601 follows only on a
		// successful INIT response.
		EventReporter.report(1600, "");
	}

	@Override
	public void login(String cpArgs) {
		AppUtils.logD("login !!!");
		// With a session already open, the cached values go back at once with result 0; otherwise
		// the LOGIN response in mGbCallback sends the reply.
		if (gbSdkAPI.isLogin()) {
			SDKMiddleware.onLogin(AppUtils.wrapToJson("token", token, "result",
					SDKMiddleware.SDK_PAY_SUCCESS, "uid", uid, "ext", extra));
		} else {
			GBSdkAPI.getInstance().event3AfterLoading();
			gbSdkAPI.login();
		}

	}

	@Override
	public void logout(String cpArgs) {
		AppUtils.logD("login out !!!");
		gbSdkAPI.logout();
	}
	
	@Override
	public void changeAccount(String cpArgs) {
		AppUtils.logD("changeAccount !!!");
		// The flag makes the next successful login answer as onChangeAccount; this logout itself
		// still produces an onLogout.
		flagChangeAccount = true;
		if (gbSdkAPI != null) {
			gbSdkAPI.logout();
		}
	}

	@Override
	public void pay(String cpArgs) {
		// Missing keys are sent as empty strings and present values go through toString, for
		// example productId p1 and orderId o9 give sku p1, orderNumber o9 and an empty amount;
		// debug_mode is always false.
		HashMap<String, Object> params = AppUtils.jsonToMap(cpArgs);
		String shstrProductId = "";
		String shstrSpayAmount = "";
		String shstrOrderId = "";
		String shstrProductName = "";
		String shstrExtra = "";
		String shstrServerId = "";
		String shstrRoleName = "";
		String debugMode = "false";

		if (params.get("spayAmount") != null) {
			shstrSpayAmount = params.get("spayAmount").toString();
		}

		if (params.get("serverId") != null) {
			shstrServerId = params.get("serverId").toString();
		}

		if (params.get("roleName") != null) {
			shstrRoleName = params.get("roleName").toString();
		}

		if (params.get("productName") != null) {
			shstrProductName = params.get("productName").toString();
		}

		if (params.get("orderId") != null) {
			shstrOrderId = params.get("orderId").toString();
		}
		
		if (params.get("productId") != null) {
			shstrProductId = params.get("productId").toString();
		}

		if (params.get("extra") != null) {
			shstrExtra = params.get("extra").toString();
		}

		Bundle bundle = new Bundle();
		bundle.putString("amount", shstrSpayAmount);
		bundle.putString("serverId", shstrServerId);// 角色所在的服务器Id
		bundle.putString("roleName", shstrRoleName);// 用户名称(角色名)
		bundle.putString("roleLevel", roleLevel);// 用户等级
		bundle.putString("debug_mode", debugMode);
		bundle.putString("sku", shstrProductId);
		bundle.putString("productName", shstrProductName);// 商品名称
		bundle.putString("orderNumber", shstrOrderId);
		bundle.putString("payextinfo", shstrExtra);

		if (gbSdkAPI != null) {
			gbSdkAPI.pay(bundle);
		}
	}

	@Override
	public void emitGameEvent(String eventInfo) {
		HashMap<String, Object> params = AppUtils.jsonToMap(eventInfo);
		// method must be present and numeric; a role-login event needs roleName, roleId, serverId
		// and roleLevel, since each is read with toString.
		int method = Integer.parseInt(params.get("method").toString());
		switch (method) {
		case SDKMiddleware.SDK_EVENT_METHOD_SUBMIT_ROLE_LOGIN:
			GBStatisticsParames parames = new GBStatisticsParames();
			parames.setRoleName(params.get("roleName").toString());
			parames.setRoleId(params.get("roleId").toString());
			parames.setServerId(params.get("serverId").toString());
			parames.setRoleLevel(params.get("roleLevel").toString());
			roleLevel = params.get("roleLevel").toString();
			gbSdkAPI.doEnterGame(parames);
			break;

		case SDKMiddleware.SDK_EVENT_METHOD_SUBMIT_ROLE_LEVELUP:
			int level = Integer.parseInt(params.get("roleLevel").toString());
			roleLevel = params.get("roleLevel").toString();
			// Only levels 3 and 10 are logged as achievements; a level of 5 just updates
			// roleLevel.
			if (level == 3) {
				gbSdkAPI.logAchievedLevelEvent("3");
			}
			if (level == 10) {
				gbSdkAPI.logAchievedLevelEvent("10");
			}
			break;
		case SDKMiddleware.SDK_EVENT_METHOD_CREATE_ROLE:
			gbSdkAPI.logCreateRoleEvent();
			break;

		default:
			break;
		}
	}

	@Override
	public void exit(String cpArgs) {

	}

	@Override
	public void didExit(String cpArgs) {
	}

	IGBCallback mGbCallback = new IGBCallback() {
		@Override
		public void onResponse(Result response) {
			switch (response.getType()) {
			case INIT:
				InitResult initResult = (InitResult) response;
				// On success Unity gets result 0 and event 1601 is reported; a failure is only
				// logged, so Unity gets no init reply.
				if (initResult.getCode() == 0) {
					AppUtils.logD("初始化成功");
					SDKMiddleware.onInitSDK(AppUtils.wrapToJson("result", 0));
					EventReporter.report(1601, "");
					GBSdkAPI.getInstance().event2BeforeLoading();
				} else {
					AppUtils.logD("初始化失败");
				}
				break;
			case LOGIN:
				// 登陆回调
				LoginResult result = (LoginResult) response;
				if (result.getCode() == 0) {
					uid = result.getUserId();
					token = result.getToken();
					String sign = result.getSign();
					String time = result.getTimeStamp();
					AppUtils.logD("userid = " + uid);
					AppUtils.logD("登陆成功");
					// extra is a JSON string of sign and time, sent as the ext field of the login
					// or change-account reply.
					extra = AppUtils.wrapToJson("sign", sign, "time", time);
					if (flagChangeAccount) {
						flagChangeAccount =false;
						SDKMiddleware.onChangeAccount(AppUtils.wrapToJson("token", token, "result",
								SDKMiddleware.SDK_PAY_SUCCESS, "uid", uid, "ext", extra));

					} else {
						SDKMiddleware.onLogin(AppUtils.wrapToJson("token", token, "result",
								SDKMiddleware.SDK_PAY_SUCCESS, "uid", uid, "ext", extra));						
					}
										
				} else {
					AppUtils.logD("登陆失败" + result.toString());
				}
				break;
			case LOGOUT:
				// 注销回调
				if (response.getCode() == 0) {
					AppUtils.logD("注销成功");
					SDKMiddleware.onLogout(AppUtils.wrapToJson("result", 0));
					// The cached session fields are cleared only after Unity has been told of the
					// logout.
					uid = "";
					token = "";
					extra = "";
				} else {
					AppUtils.logD("注销失败");
				}
				break;
			case PAY:
				// 支付回调
				PayResult payResult = (PayResult) response;
				// The pay outcome is only logged; no OnPayResult is queued from this class.
				if (payResult.getCode() == 0) {
					AppUtils.logD("支付成功");
				} else {
					AppUtils.logD("支付失败");
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onError(Exception e) {
		}
	};

	@Override
	public int getLoginType() {
		return SDKMiddleware.SDK_LOGIN_BY_TOKEN;
	}

	@Override
	public int getPayType() {
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press (repeat count 0) opens the exit dialog when gbSdkAPI exists and is
		// consumed either way; repeats and other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
			if (gbSdkAPI != null) {
				gbSdkAPI.showExitDialog(activity);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(gbSdkAPI != null){			
            gbSdkAPI.onPause(activity);
        }
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the callback that onCreate registered, so the SDK stops reporting to this
		// instance.
		if (gbSdkAPI != null) {
			gbSdkAPI.unregisteredCallback(mGbCallback);
		}

	}

	
}
