/*
 * A JUnit rule that gives each SDK test a clean start and a way to wait for asynchronous answers.
 * before() clears the SDK's static state, starts an AccountServer that knows one game, builds a
 * plain activity and registers a listener that records every Result. after() unregisters the
 * listener, stops the server and clears the statics again. Tests read the recorded results by type
 * and spin the main looper with waitUntil, since Volley delivers its responses there.
 */
package com.nortalio.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import stubs.server.AccountServer;

/**
 * What the SDK tests share: the account-server stand-in on the port the manifest's NORTALIO_SERVER
 * names, the SDK's singletons made anew (they are static and outlive a Robolectric test), a game
 * activity, and a listener that keeps every result the game is told.
 */
public class SdkTestSupport extends ExternalResource {

    public static final String CLIENT_ID = "test-client";
    public static final String CLIENT_SECRET = "test-secret";
    public static final String GAME_CODE = "KWU";

    /**
     * Filled only by the listener, in the order the SDK delivers results; results(type) returns
     * filtered copies of it.
     */
    public final List<Result> results = new ArrayList<Result>();
    public AccountServer server;
    public Activity game;

    private final IGBCallback listener = new IGBCallback() {
        @Override
        public void onResponse(Result result) {
            results.add(result);
        }

        @Override
        public void onError(Exception e) {
            // Any onError call fails the running test at once instead of being recorded.
            fail("SDK error: " + e);
        }
    };

    public interface Condition {
        boolean met();
    }

    /**
     * Handed to the server; the no-argument constructor uses 3600, while the token-refresh test
     * passes 2.
     */
    private final int tokenLifetimeSeconds;

    public SdkTestSupport() {
        this(3600);
    }

    public SdkTestSupport(int tokenLifetimeSeconds) {
        this.tokenLifetimeSeconds = tokenLifetimeSeconds;
    }

    @Override
    protected void before() throws Exception {
        // Resetting in before as well as in after means a test never sees an instance, timer or
        // listener left over from anything that ran earlier in the same JVM.
        resetSdk();
        server = new AccountServer(AccountServer.DEFAULT_PORT, tokenLifetimeSeconds);
        server.addGame(CLIENT_ID, CLIENT_SECRET, GAME_CODE);
        server.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is registered after the reset, because resetSdk clears mListeners and would
        // drop it.
        GBSdkAPI.getInstance().registeredCallback(listener);
    }

    @Override
    protected void after() {
        try {
            // after() cannot throw checked exceptions, so any failure here is rethrown unchecked.
            tearDown();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void tearDown() throws Exception {
        GBSdkAPI.getInstance().unregisteredCallback(listener);
        // A test may stop the server itself and null this field, as GBHttpHelperTest does.
        if (server != null) {
            server.stop();
        }
        resetSdk();
    }

    /** Runs the main looper (Volley answers land there) until the condition holds, 10 s at most. */
    public static void waitUntil(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle() runs everything queued on the main looper, including delivered Volley
            // responses, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The real sleep gives background network threads time to work between idles; fail
            // above ends the loop by throwing once ten seconds have passed.
            Thread.sleep(20);
        }
    }

    /** The results of this type so far. */
    public List<Result> results(GBConstants.GBCallbackType type) {
        List<Result> list = new ArrayList<Result>();
        for (Result r : results) {
            if (r.getType() == type) {
                list.add(r);
            }
        }
        return list;
    }

    /** The game's init on an install that has agreed already; waits for INIT code 0. */
    public void initAgreed() throws InterruptedException {
        game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit()
                .putBoolean("user_agree", true).commit();
        GBSdkAPI.getInstance().init(game, CLIENT_ID, CLIENT_SECRET, GAME_CODE, "pay-key", 0, true);
        waitUntil("INIT", () -> !results(GBConstants.GBCallbackType.INIT).isEmpty());
        assertEquals(0, results(GBConstants.GBCallbackType.INIT).get(0).getCode());
    }

    private static void resetSdk() throws Exception {
        GBSdkAPI old = (GBSdkAPI) staticField(GBSdkAPI.class, "instance").get(null);
        if (old != null) {
            // The old instance's refresh timer is cancelled first, otherwise its thread would keep
            // refreshing tokens into the next test.
            Field timer = GBSdkAPI.class.getDeclaredField("refrestTokenTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(old)).cancel();
        }
        staticField(GBSdkAPI.class, "instance").set(null, null);
        ((List<?>) staticField(GBSdkAPI.class, "mListeners").get(null)).clear();
        staticField(GBHttpHelper.class, "instance").set(null, null);
        staticField(com.nortalio.sdk.data.GBAppsFlyer.class, "instance").set(null, null);
        staticField(com.nortalio.sdk.callback.PayResult.class, "instance").set(null, null);
    }

    private static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
