/*
 * The SDK's core calls: init with the game's credentials, a check on whether init has succeeded,
 * and a login with user name and password.
 */
package com.nortalio.sdk.core;

import android.app.Activity;

/**
 * The SDK's core calls, implemented by GBSdkAPI.
 */
public interface IGBSdkAPICore {

    void init(Activity instance, String clientId, String clientSecret, String gameCode,
              String payKey, int target, Boolean isGoogleMode);

    boolean isInit();

    void commonLogin(Activity activity, String username, String pwd);
}
