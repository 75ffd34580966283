/*
 * An SDKBase subclass that the middleware builds from the sdkInstance class name given in
 * platform.json. Each request method passes its JSON straight to the matching static SDKMiddleware
 * result, so a test can pair every result with its request. Game events and activity callbacks are
 * only appended to calls. calls is static, so it gathers entries from every instance in the
 * process, in call order.
 */
package com.elvorix.u3dplugins;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel a test names in platform.json: it records what reaches it and answers each request
 * with its own input through the matching SDKMiddleware result.
 */
public class ProbeChannel extends SDKBase {
    /**
     * Shared by all instances and appended in call order. Tests read it to see what reached the
     * channel.
     */
    public static final List<String> calls = new ArrayList<>();

    public ProbeChannel(SDKMiddleware middleware) {
        // Passes the middleware on to SDKBase; this class keeps nothing of its own.
        super(middleware);
    }

    /**
     * Fixed values that tests check to tell this channel's answers apart.
     */
    @Override public int getLoginType() { return 7; }
    @Override public int getPayType() { return 8; }
    /**
     * Gives a one-key JSON object, {"channelName":"probe"}.
     */
    @Override public String getChannelInfo() { return AppUtils.wrapToJson("channelName", "probe"); }

    @Override public void init(String j) { SDKMiddleware.onInitSDK(j); }
    @Override public void login(String j) { SDKMiddleware.onLogin(j); }
    @Override public void logout(String j) { SDKMiddleware.onLogout(j); }
    @Override public void changeAccount(String j) { SDKMiddleware.onChangeAccount(j); }
    @Override public void pay(String j) { SDKMiddleware.onPay(j); }
    @Override public void exit(String j) { SDKMiddleware.onSDKExit(j); }
    @Override public void didExit(String j) { SDKMiddleware.onDidSDKExit(j); }
    @Override public void emitGameEvent(String j) { calls.add("event " + j); }
    /**
     * Reports the result first, then returns true.
     */
    @Override public boolean realName(String j) { SDKMiddleware.onRealName(j); return true; }

    @Override public void onCreate() { calls.add("onCreate"); }
    /**
     * Records the pull parameter with the prefix "pull ".
     */
    @Override public void processAppPullOnCreate(String p) { calls.add("pull " + p); }
    @Override public void onStart() { calls.add("onStart"); }
    @Override public void onResume() { calls.add("onResume"); }
    @Override public void onPause() { calls.add("onPause"); }
    @Override public void onStop() { calls.add("onStop"); }
    @Override public void onRestart() { calls.add("onRestart"); }
    @Override public void onDestroy() { calls.add("onDestroy"); }
    @Override public void onNewIntent(Intent i) { calls.add("onNewIntent " + i.getAction()); }
    @Override public void onActivityResult(int req, int res, Intent i) { calls.add("onActivityResult " + req + " " + res); }
    @Override public void onRequestPermissionsResult(int req, String[] p, int[] g) { calls.add("onRequestPermissionsResult " + req); }
    @Override public void onConfigurationChanged(Configuration c) { calls.add("onConfigurationChanged"); }
    @Override public void onBackPressed() { calls.add("onBackPressed"); }
    /**
     * Returns false after recording, so this channel leaves the key unhandled.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent e) { calls.add("onKeyDown " + keyCode); return false; }
}
