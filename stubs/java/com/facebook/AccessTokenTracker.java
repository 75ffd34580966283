// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

/** Told of each change of the current AccessToken until stopTracking. */
public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        synchronized (AccessToken.class) {
            AccessToken.TRACKERS.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                        AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (AccessToken.class) {
            AccessToken.TRACKERS.remove(this);
        }
    }
}
