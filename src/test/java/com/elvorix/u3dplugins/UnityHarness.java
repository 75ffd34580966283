package com.elvorix.u3dplugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvorix.AppContext;
import com.ralsarel.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game activity as the launcher does (action com.android.main.APPID) in a fresh process
 * state, with the platform.json a test gives, and reads what the Unity stand-in received.
 */
public final class UnityHarness {
    private static final List<ActivityController<UnityMainActivity>> started = new ArrayList<>();

    private UnityHarness() {
    }

    /** platformJson null: the activity loads platform.json and package.json from the assets. */
    public static ActivityController<UnityMainActivity> start(String platformJson) throws Exception {
        return start(platformJson, new Intent("com.android.main.10001"));
    }

    public static ActivityController<UnityMainActivity> start(String platformJson, Intent intent) throws Exception {
        fresh(SDKMiddleware.class, "instance");
        fresh(PluginMiddleware.class, "instance");
        AppContext.launchIntent = null;
        AppContext.platformConfig = platformJson == null ? null : new JSONObject(platformJson);
        AppContext.packageConfig = platformJson == null ? null : new JSONObject("{}");
        UnityPlayer.clearMessages();
        ProbeChannel.calls.clear();
        ProbePlugin.calls.clear();
        SDKMiddleware.setUnityCallbackObject("PlatformUtils");
        ActivityController<UnityMainActivity> c =
                Robolectric.buildActivity(UnityMainActivity.class, intent);
        started.add(c);
        return c.setup();
    }

    /** Destroys what start() created, so channels let go of the SDK's static listener list. */
    public static void stop() {
        for (ActivityController<UnityMainActivity> c : started) {
            try {
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // an activity that failed in onCreate
            }
        }
        started.clear();
    }

    /** The arguments of the messages Unity got for this method, in order. */
    public static List<String> received(String gameObject, String method) {
        List<String> args = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.sentMessages()) {
            if (m.gameObject.equals(gameObject) && m.method.equals(method)) {
                args.add(m.arg);
            }
        }
        return args;
    }

    /** Runs the main looper (and lets background threads work) until done says so, at most 10 s. */
    public static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    private static void fresh(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
