// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

import android.content.Intent;

/**
 * Holds the sign-in callback that LoginManager.registerCallback gives it; the stand-in's
 * sign-in answers it directly, so no activity result is ever for it.
 */
public class CallbackManager {

    private FacebookCallback<?> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setCallback(FacebookCallback<?> callback) {
        this.callback = callback;
    }

    public FacebookCallback<?> getCallback() {
        return callback;
    }

    /** @return whether the result was a sign-in's: never, in this stand-in */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
