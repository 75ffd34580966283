// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
// No Facebook app or web page: the user who "signs in" is the one a run or test set with
// setSignedInUser; with none set, a sign-in is cancelled as if the person closed the dialog.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;
    private static String[] signedInUser;

    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The Facebook user who signs in next (null: nobody, sign-ins are cancelled). */
    public static synchronized void setSignedInUser(String userId, String email) {
        signedInUser = userId == null ? null
                : new String[]{userId, email, "Facebook user " + userId};
    }

    /** {id, email, name} of the user set, or null. */
    public static synchronized String[] getSignedInUser() {
        return signedInUser;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithReadPermissions(android.support.v4.app.Fragment fragment,
                                         Collection<String> permissions) {
        logIn();
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
        this.callbackManager = callbackManager;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The sign-in finishes later on the main thread, as after the real sign-in dialog. */
    private void logIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishLogIn();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void finishLogIn() {
        if (callbackManager == null || callbackManager.getCallback() == null) {
            return;
        }
        FacebookCallback<LoginResult> callback =
                (FacebookCallback<LoginResult>) callbackManager.getCallback();
        String[] user = getSignedInUser();
        if (user == null) {
            callback.onCancel();
            return;
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && !current.getUserId().equals(user[0])) {
            callback.onError(new FacebookAuthorizationException(
                    "User logged in as different Facebook user."));
            return;
        }
        AccessToken token = new AccessToken(user[0]);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
