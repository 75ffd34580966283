/*
 * An SDKBase implementation that answers init with success at once and leaves every other request
 * without a reply. When onCreate runs, it logs storage paths, free space, memory figures and the
 * GLES version.
 */
package com.ralsarel;

import android.os.Build;
import android.os.Environment;

import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.SDKBase;
import com.elvorix.u3dplugins.SDKMiddleware;

public class SDKInstanceDefault extends SDKBase {

	public SDKInstanceDefault(SDKMiddleware middleware) {
		super(middleware);	}
	
	@Override
	public String getChannelInfo() {
    	return AppUtils.wrapToJson("channelName", "editor");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Test();
	}

	/**
	 * Nothing is logged below API level GINGERBREAD.
	 */
	void Test() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			AppUtils.logD("Environment.isExternalStorageRemovable():"
					+ Environment.isExternalStorageRemovable());
			AppUtils.logD("Environment.getExternalStorageDirectory():"
					+ Environment.getExternalStorageDirectory());
			AppUtils.logD("Environment.getDataDirectory():"
					+ Environment.getDataDirectory());
			AppUtils.logD("Environment.getDownloadCacheDirectory():"
					+ Environment.getDownloadCacheDirectory());
			AppUtils.logD("Environment.getDataDirectory().getFreeSpace():"
					+ Environment.getDataDirectory().getFreeSpace());
			AppUtils.logD("Environment.getRootDirectory().getFreeSpace():"
					+ Environment.getRootDirectory().getFreeSpace());
			AppUtils.logD("System Memory Available:"
					+ AppUtils.getAvailMemory());
			AppUtils.logD("App Memory Alloced:" + AppUtils.getAppMemory());
			AppUtils.logD("System Total Memory:" + AppUtils.getTotalMemory());
			AppUtils.logD("GLES Version:" + AppUtils.getGLESVersion());

		}
	}

	@Override
	public void init(String cpArgs) {
		// This runs on the main looper, where the initSDK request is handled. onInitSDK queues the
		// result there too, so Unity gets OnInitSDKResult with result 0 after this returns.
		SDKMiddleware.onInitSDK(AppUtils.wrapToJson("result", 0));
	}

	/**
	 * Login, logout, account change, pay, event and exit requests do nothing, so Unity receives no
	 * result for them.
	 */
	@Override
	public void login(String cpArgs) {
	}

	@Override
	public void logout(String cpArgs) {
	}
    
    @Override
    public void changeAccount(String cpArgs) {
    }

	@Override
	public void pay(String cpArgs) {
	}
    
    @Override
    public void emitGameEvent(String eventInfo) {

    }

	@Override
	public void exit(String cpArgs) {
	}

    @Override
    public void didExit(String cpArgs) {
    }

	/**
	 * Login type is SDK_LOGIN_BY_PASSWD; the pay type below is 0, the same value as
	 * SDK_PAY_SUCCESS.
	 */
	@Override
	public int getLoginType() {
		return SDKMiddleware.SDK_LOGIN_BY_PASSWD;
	}

	@Override
	public int getPayType() {
		return SDKMiddleware.SDK_PAY_SUCCESS;
	}

	
}
