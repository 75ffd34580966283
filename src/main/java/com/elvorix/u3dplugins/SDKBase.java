package com.elvorix.u3dplugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Abstract base for a channel SDK adapter, bound to an SDKMiddleware when constructed. Subclasses
 * supply login type, pay type and channel info, plus JSON-string actions for init, account change,
 * login, logout, exit, pay and game events. The lifecycle hooks default to doing nothing. Two
 * defaults do carry behavior: processAppPullOnCreate shows the device ID for a matching link, and
 * onKeyDown asks for confirmation before closing on Back.
 */
public abstract class SDKBase {
    protected SDKMiddleware middleware;

    public SDKBase(SDKMiddleware middleware) {
        this.middleware = middleware;
    }

    public abstract int getLoginType();
    public abstract int getPayType();
    public abstract String getChannelInfo();

    public abstract void init(String jsonvalues);

    public abstract void changeAccount(String jsonvalues);
    public abstract void didExit(String jsonvalues);
    public abstract void login(String jsonvalues);
    public abstract void logout(String jsonvalues);
    public abstract void exit(String jsonvalues);
    public abstract void pay(String jsonvalues);
    public abstract void emitGameEvent(String jsonvalues);

    /**
     * Defaults to true for every input unless a subclass overrides it.
     */
    public boolean realName(String val) {
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig){

    }

    public void onCreate() {

    }

    public void processAppPullOnCreate(String appPullParamter) {
        if (appPullParamter.contains("/showDeviceID")) {
            final String uuid = AppUtils.getDeviceID();
            AppUtils.showSystemAlertInternal("DeviceID", uuid, "OK", null, "Copy", new AppUtils.VoidCallback() {
                @Override
                public void invoke() {
                    AppUtils.setClipboardText(uuid);
                }
            });
        }
    }

    // [ = Activity Bundle Mehod = ]
    public void onRestart() {

    }
    public void onStart() {

    }
    public void onResume() {

    }
    public void onPause() {

    }
    public void onStop() {

    }
    public void onDestroy() {

    }
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }
    public void onNewIntent(Intent intent) {

    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {

    }

    public void onBackPressed() {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens a dialog titled "Attention" that asks whether to exit. Confirm finishes the
        // current activity and Cancel only closes the dialog. Other keys do nothing, and false is
        // returned in every case, so the key is never reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(middleware.currentActivity())
                .setTitle("注意")
                .setMessage("确定要退出吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        middleware.currentActivity().finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        return ;
                    }
                }).show();
        }

        return false;
    }
}
