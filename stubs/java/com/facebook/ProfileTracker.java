// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

/** Told of each change of the current Profile until stopTracking. */
public abstract class ProfileTracker {

    public ProfileTracker() {
        synchronized (Profile.class) {
            Profile.TRACKERS.add(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        synchronized (Profile.class) {
            Profile.TRACKERS.remove(this);
        }
    }
}
