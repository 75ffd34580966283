/*
 * Runs the HMSDKInstance channel inside the Unity harness against a local AccountServer registered
 * with the channel's own client id, secret and game code, with the agreement already accepted in
 * preferences. Calls go in through SDKMiddleware, and answers are read back from the messages sent
 * to PlatformUtils. Logins skip the SDK's login screen: loginAsGuest checks that the screen was
 * started and then sends a guest request directly. tearDown stops the harness, logs out the
 * GBSdkAPI session and stops the server.
 */
package com.ralsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elvorix.u3dplugins.SDKMiddleware;
import com.elvorix.u3dplugins.UnityHarness;
import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.R;
import com.nortalio.sdk.newFloatView.EnFloatingView;
import com.nortalio.sdk.other.NortalioDialog;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AccountServer;

/**
 * The Heima channel over GBSdkAPI, with the account-server stand-in on 127.0.0.1 (the
 * manifest's NORTALIO_SERVER). The SDK's own screens are left out: a guest login stands for the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HMSDKInstanceTest {
    private AccountServer server;
    /**
     * The controller drives the game's lifecycle in the floating-button test; game is its
     * activity.
     */
    private ActivityController<UnityMainActivity> controller;
    private UnityMainActivity game;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(AccountServer.DEFAULT_PORT);
        // Registers the game under the constants the channel sends, so the server knows its
        // requests.
        server.addGame(HMSDKInstance.clientID, HMSDKInstance.clientSecret, HMSDKInstance.gamecode);
        server.start();
        // Starts the game activity with a platform config naming this channel and no plug-ins.
        controller = UnityHarness.start("{\"sdkInstance\":\"com.ralsarel.HMSDKInstance\",\"plugins\":\"\"}");
        game = controller.get();
        // Accepts the agreement in advance, so init does not wait on the agreement screen.
        game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit().putBoolean("user_agree", true).commit();
    }

    @After
    public void tearDown() {
        UnityHarness.stop();
        GBSdkAPI.getInstance().logout();
        server.stop();
    }

    @Test
    public void initLoginCachedSessionAndChangeAccountAnswerUnity() throws Exception {
        assertEquals("{\"channelName\":\"heima\"}", SDKMiddleware.getSDKChannelInfo());
        // This channel reports the token login type.
        assertEquals(SDKMiddleware.SDK_LOGIN_BY_TOKEN, SDKMiddleware.getSDKLoginType());
        SDKMiddleware.initSDK("{}");
        // Init answers in the background, so the looper is idled until the result arrives.
        assertTrue(UnityHarness.idleUntil(() -> !results("OnInitSDKResult").isEmpty()));
        assertEquals(Collections.singletonList("{\"result\":0}"), results("OnInitSDKResult"));

        // The login answer has uid and token at the top level, with sign and time inside ext as a
        // nested JSON string.
        JSONObject login = new JSONObject(loginAsGuest("OnLoginResult"));
        GBHttpHelper sdk = GBHttpHelper.getInstance();
        assertEquals(0, login.getInt("result"));
        assertEquals(sdk.userId, login.getString("uid"));
        assertEquals(sdk.token, login.getString("token"));
        JSONObject ext = new JSONObject(login.getString("ext"));
        assertEquals(sdk.sign, ext.getString("sign"));
        assertEquals(sdk.timeStamp, ext.getString("time"));

        // With a session open, a second login is answered from that session, so the same JSON
        // arrives again.
        SDKMiddleware.login("{}");   // a session: answered at once with it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(login.toString(), login.toString()), results("OnLoginResult"));

        // Changing account first sends a logout answer, then takes a new login that is reported
        // under OnChangeAccountResult.
        SDKMiddleware.changeAccount("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{\"result\":0}"), results("OnLogoutResult"));
        JSONObject changed = new JSONObject(loginAsGuest("OnChangeAccountResult"));
        assertEquals(sdk.token, changed.getString("token"));
        // The new login goes only to OnChangeAccountResult; OnLoginResult still holds its two
        // answers.
        assertEquals(2, results("OnLoginResult").size());
    }

    @Test
    public void gameEventsAndPayJsonReachTheSdkMapped() throws Exception {
        SDKMiddleware.initSDK("{}");
        assertTrue(UnityHarness.idleUntil(() -> !results("OnInitSDKResult").isEmpty()));
        loginAsGuest("OnLoginResult");
        // Counts the events logged so far, so only the ones from this test are compared.
        int before = AppEventsLogger.getLoggedEvents().size();

        // Method 0 carries the role fields that end up in GBSdkAPI.
        SDKMiddleware.emitGameEvent("{\"method\":0,\"roleName\":\"Aria\",\"roleId\":\"r-1\",\"serverId\":\"s-3\",\"roleLevel\":\"2\"}");
        // Of levels 3, 4 and 10, only 3 and 10 become Facebook events.
        for (String level : new String[]{"3", "4", "10"}) {
            SDKMiddleware.emitGameEvent("{\"method\":1,\"roleLevel\":\"" + level + "\"}");
        }
        SDKMiddleware.emitGameEvent("{\"method\":2}");
        SDKMiddleware.emitGameEvent("{\"method\":3}");
        shadowOf(Looper.getMainLooper()).idle();
        GBSdkAPI api = GBSdkAPI.getInstance();
        assertEquals(Arrays.asList("r-1", "Aria", "s-3", "2"), Arrays.asList(api.roleID, api.roleName, api.serverId, api.roleLevel));
        // The events must follow the earlier count in exactly this order, with one CreateRole
        // event after the two level events.
        assertEquals(Arrays.asList("FBSDKAppEventNameAchievedLevel_3", "FBSDKAppEventNameAchievedLevel_10",
                "FBSDKAppEventNameCreateRole"), AppEventsLogger.getLoggedEvents().subList(before, AppEventsLogger.getLoggedEvents().size()));

        // no "extra" key: payextinfo goes empty
        SDKMiddleware.pay("{\"spayAmount\":\"4.99\",\"productId\":\"gem_100\",\"productName\":\"100 Gems\","
                + "\"orderId\":\"cp-77\",\"serverId\":\"s-3\",\"roleName\":\"Aria\"}");
        // A one-slot array lets the lambda keep the intent it found.
        final Intent[] pay = new Intent[1];
        // The pay screen is started after background work, so the looper is idled until a
        // NortalioPayActivity intent appears.
        assertTrue(UnityHarness.idleUntil(() -> (pay[0] = started(NortalioPayActivity.class)) != null));
        Bundle b = pay[0].getExtras();
        // The pay JSON keys are renamed on the way: spayAmount becomes amount, productId becomes
        // sku and orderId becomes orderNumber.
        assertEquals("4.99", b.getString("amount"));
        assertEquals("gem_100", b.getString("sku"));
        assertEquals("100 Gems", b.getString("productName"));
        assertEquals("cp-77", b.getString("orderNumber"));
        assertEquals("", b.getString("payextinfo"));
        // debug_mode travels as the string false.
        assertEquals("false", b.getString("debug_mode"));
        assertEquals("Aria", b.getString("roleName"));
        assertEquals("s-3", b.getString("serverId"));
        // The SDK adds an order id of its own next to the game's.
        assertFalse(b.getString("nortalio_orderId").isEmpty());
    }

    @Test
    public void backKeyAsksTheSdkToExitAndPauseResumeMoveTheFloatingButton() throws Exception {
        // A full back key press, down then up, opens the exit dialog rather than closing the game.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof NortalioDialog);
        assertTrue(exit.isShowing());
        // Cancelling dismisses the dialog and leaves the game running.
        exit.findViewById(R.id.gb_dialog_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(game.isFinishing());

        SDKMiddleware.initSDK("{}");
        assertTrue(UnityHarness.idleUntil(() -> !results("OnInitSDKResult").isEmpty()));
        loginAsGuest("OnLoginResult");
        // After a login, pausing removes the floating button from the content view and resuming
        // adds exactly one back.
        controller.pause();
        assertEquals(0, floatingButtons());
        controller.resume();
        assertEquals(1, floatingButtons());
    }

    // Unity asks to log in; the SDK opens its login screen, where the player logs in as a guest
    private String loginAsGuest(final String method) throws Exception {
        // Counting first lets the helper return the first new answer even when earlier answers
        // exist.
        final int had = results(method).size();
        SDKMiddleware.login("{}");
        shadowOf(Looper.getMainLooper()).idle();
        // started() consumes intents up to the login screen's.
        assertNotNull(started(NortalioLoginActivity.class));
        // Logs in as a guest directly over HTTP, in place of tapping the login screen.
        GBHttpHelper.getInstance().touristInRequest(game);
        assertTrue(UnityHarness.idleUntil(() -> results(method).size() > had));
        // The answer at index had is the first one that arrived after the login call.
        return results(method).get(had);
    }

    /**
     * All messages that Unity's PlatformUtils object got for this method, in arrival order.
     */
    private static List<String> results(String method) {
        return UnityHarness.received("PlatformUtils", method);
    }

    private Intent started(Class<?> screen) {
        // Drains the started-activity queue until a match; non-matching intents before it are
        // dropped, and null means none matched.
        for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Counts EnFloatingView children directly under the content view; deeper ones are not counted.
     */
    private int floatingButtons() {
        ViewGroup content = game.findViewById(android.R.id.content);
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            n += content.getChildAt(i) instanceof EnFloatingView ? 1 : 0;
        }
        return n;
    }
}
