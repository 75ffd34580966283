// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer).
// The engine is not part of this project: UnitySendMessage logs each message and keeps it, in order,
// so a run can read what the game's scripts would have received.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** One message sent to a Unity GameObject: the object, the method on it and its argument. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String arg;

        Message(String gameObject, String method, String arg) {
            this.gameObject = gameObject;
            this.method = method;
            this.arg = arg;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + arg + ")";
        }
    }

    private static final List<Message> sent = new ArrayList<Message>();

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Message m = new Message(gameObject, method, arg);
        Log.i("UnityStandIn", "UnitySendMessage " + m);
        synchronized (sent) {
            sent.add(m);
        }
    }

    /** The messages sent so far, oldest first. */
    public static List<Message> sentMessages() {
        synchronized (sent) {
            return new ArrayList<Message>(sent);
        }
    }

    public static void clearMessages() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
