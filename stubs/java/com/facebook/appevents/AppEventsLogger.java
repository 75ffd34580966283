// Stand-in of the Facebook SDK (app events): plain replacement so the SDK's code runs without it.
// It sends nothing; it keeps each logged event so a run or test can read them.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> EVENTS = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", "event " + eventName);
        synchronized (EVENTS) {
            EVENTS.add(eventName);
        }
    }

    /** Every event logged so far, oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<String>(EVENTS);
        }
    }
}
