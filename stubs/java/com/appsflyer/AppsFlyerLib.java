// Stand-in of the AppsFlyer SDK (attribution analytics): plain replacement so the code runs without it.
// It sends nothing; it keeps each tracked event so a run or test can read them.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;

    /** One tracked event. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private final List<Event> events = new ArrayList<Event>();
    private boolean debugLog;
    private String devKey;
    private boolean tracking;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void enableUninstallTracking(String senderId) {
    }

    public void init(String key, AppsFlyerConversionListener listener, Context context) {
        this.devKey = key;
    }

    /** Starts the session when a dev key was given. */
    public void startTracking(Application application) {
        tracking = devKey != null && devKey.length() > 0;
    }

    public synchronized void trackEvent(Context context, String eventName,
                                        Map<String, Object> eventValues) {
        if (debugLog) {
            Log.d(TAG, "trackEvent " + eventName + " " + eventValues + " (started " + tracking + ")");
        }
        events.add(new Event(eventName, eventValues == null ? null
                : new HashMap<String, Object>(eventValues)));
    }

    /** Every event tracked so far, oldest first. */
    public synchronized List<Event> getTrackedEvents() {
        return new ArrayList<Event>(events);
    }
}
