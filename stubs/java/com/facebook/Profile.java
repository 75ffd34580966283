// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user's public profile; the current one is tracked by ProfileTracker. */
public class Profile {

    private static Profile current;
    static final List<ProfileTracker> TRACKERS = new ArrayList<ProfileTracker>();

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        List<ProfileTracker> trackers;
        synchronized (Profile.class) {
            old = current;
            current = profile;
            trackers = new ArrayList<ProfileTracker>(TRACKERS);
        }
        for (ProfileTracker tracker : trackers) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }
}
