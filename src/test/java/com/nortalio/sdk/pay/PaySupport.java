package com.nortalio.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.SdkTestSupport;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.billing.BillingService;

/** What the pay tests share: a logged-in member, started screens, taps, the billing answer. */
final class PaySupport {

    static final String MAIL = "payer@example.com";

    private PaySupport() {
    }

    /** Init (agreed install) and an e-mail member logged in. */
    static void loginMember(SdkTestSupport sdk) throws Exception {
        sdk.server.addMember(MAIL, "secret123");
        sdk.initAgreed();
        GBSdkAPI.getInstance().commonLogin(sdk.game, MAIL, "secret123");
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        assertEquals(0, sdk.results(GBCallbackType.LOGIN).get(0).getCode());
        drainStarted(sdk.game);
    }

    /** Forgets the activities started so far (the welcome screen of a login). */
    static void drainStarted(Activity from) {
        while (shadowOf(from).getNextStartedActivity() != null) {
            // next
        }
    }

    /** An activity of this class that {@code from} started (others are passed over). */
    static Intent started(Activity from, Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        SdkTestSupport.waitUntil(cls.getSimpleName(), () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The Bundle as MainAc builds it (debug_mode a boolean). */
    static Bundle payBundle(String sku) {
        Bundle bundle = new Bundle();
        bundle.putString("amount", "30");
        bundle.putBoolean("debug_mode", false);
        bundle.putString("sku", sku);
        bundle.putString("productName", "60 gold");
        bundle.putString("orderNumber", "game-0001");
        bundle.putString("payextinfo", "ext");
        return bundle;
    }

    static GBStatisticsParames role(String name, String server) {
        GBStatisticsParames role = new GBStatisticsParames();
        role.setRoleName(name);
        role.setRoleId("7");
        role.setServerId(server);
        role.setRoleLevel("12");
        return role;
    }

    /** Test code alone makes the billing stand-in answer paid. */
    static void setPaid(boolean paid) throws Exception {
        Field f = BillingService.class.getDeclaredField("paid");
        f.setAccessible(true);
        f.setBoolean(null, paid);
    }

    /** A finger down and up on the view. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the main looper's clock run (delays, the double-tap window). */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first view of this class under the root, or null. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
