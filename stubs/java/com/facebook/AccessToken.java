// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** A signed-in Facebook user's token; the current one is tracked by AccessTokenTracker. */
public class AccessToken {

    private static AccessToken current;
    static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        List<AccessTokenTracker> trackers;
        synchronized (AccessToken.class) {
            old = current;
            current = token;
            trackers = new ArrayList<AccessTokenTracker>(TRACKERS);
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + "}";
    }
}
