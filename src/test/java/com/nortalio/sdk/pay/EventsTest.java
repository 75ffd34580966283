/*
 * Checks which analytics events the SDK logs to the Facebook and AppsFlyer libraries and to the
 * account server, and when it refuses to log them. SdkTestSupport does not reset either library's
 * event list, so setUp records their sizes and fbEvents and afEvents return only what was added
 * after that point. One test logs in a member, enters the game and calls each log method. The
 * other walks through the guards for init, login and the role fields, and checks that a one-time
 * event is tracked only once.
 */
package com.nortalio.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.SdkTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Role and purchase events reach the analytics stand-ins (and the one-time ones the server). */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();
    /**
     * List sizes taken at setUp; entries below these indexes belong to earlier tests.
     */
    private int fbMark;
    private int afMark;

    @Before
    public void setUp() throws Exception {
        fbMark = AppEventsLogger.getLoggedEvents().size();
        afMark = AppsFlyerLib.getInstance().getTrackedEvents().size();
    }


    private List<String> fbEvents() {
        List<String> all = AppEventsLogger.getLoggedEvents();
        return all.subList(fbMark, all.size());
    }

    private List<AppsFlyerLib.Event> afEvents() {
        List<AppsFlyerLib.Event> all = AppsFlyerLib.getInstance().getTrackedEvents();
        return all.subList(afMark, all.size());
    }

    private List<String> afNames() {
        List<String> names = new ArrayList<String>();
        for (AppsFlyerLib.Event e : afEvents()) {
            names.add(e.name);
        }
        return names;
    }

    @Test
    public void gameEventsReachTheAnalytics() throws Exception {
        PaySupport.loginMember(sdk);
        GBSdkAPI api = GBSdkAPI.getInstance();

        api.doEnterGame(PaySupport.role("hero", "1001"));
        // Entering the game brings the server's AppsFlyer events to three: the first starts with
        // the game code and the third ends in 5.
        SdkTestSupport.waitUntil("event 5 on the server", () -> sdk.server.getAfEvents().size() == 3);
        assertTrue(sdk.server.getAfEvents().get(0).startsWith(SdkTestSupport.GAME_CODE + "/"));
        assertTrue(sdk.server.getAfEvents().get(2).endsWith("/5"));
        assertTrue(afNames().contains("af_event5_after_enter_game"));

        api.logAchievedLevelEvent("10");
        api.logCreateRoleEvent();
        api.logFirstPurchase();
        api.logFirstPurchase5000();
        api.logFirstPurchase10000();
        api.logFirstUserTypeEvent(2);
        api.logPurchase("bwu_60_gold", 30);

        List<String> fb = fbEvents();
        // Only the last six Facebook events are compared, because login and entering the game
        // logged their own first; logPurchase adds none here, and type 2 gives the _Facebook
        // suffix.
        assertEquals(Arrays.asList("FBSDKAppEventNameAchievedLevel_10", "FBSDKAppEventNameCreateRole",
                "FBSDKAppEventNameFirstPurchase", "FBSDKAppEventNamePurchase5000",
                "FBSDKAppEventNamePurchase10000", "FBSDKAppEventNameFirstUserType_Facebook"),
                fb.subList(fb.size() - 6, fb.size()));
        List<String> af = afNames();
        // On the AppsFlyer side the user-type call adds two events and logPurchase adds the
        // purchase followed by af_event6_after_purchase, nine in all.
        assertEquals(Arrays.asList(AFInAppEventType.LEVEL_ACHIEVED + "_10", "af_create_role",
                "af_first_purchase", "af_purchase_5000", "af_purchase_10000",
                "af_first_user_type_facebook", "af_first_all_user_type", AFInAppEventType.PURCHASE,
                "af_event6_after_purchase"), af.subList(af.size() - 9, af.size()));
        // The purchase is second to last because af_event6_after_purchase follows it; its revenue
        // is the 30 passed to logPurchase.
        AppsFlyerLib.Event purchase = afEvents().get(afEvents().size() - 2);
        assertEquals(30, purchase.values.get(AFInAppEventParameterName.REVENUE));
    }

    @Test
    public void eventsNeedInitLoginAndRoleAndOneTimeEventsGoOnce() throws Exception {
        GBSdkAPI api = GBSdkAPI.getInstance();
        api.onResume(sdk.game);
        api.doEnterGame(PaySupport.role("hero", "1001"));
        // Without init, doEnterGame is refused with a toast, which Robolectric keeps as its latest
        // toast.
        assertEquals("尚未初始化", ShadowToast.getTextOfLatestToast());

        sdk.initAgreed();
        api.logCreateRoleEvent();
        assertEquals("請先登入會員", ShadowToast.getTextOfLatestToast());
        // A role event before login is refused the same way and reaches no library.
        assertTrue(fbEvents().isEmpty());

        sdk.server.addMember(PaySupport.MAIL, "secret123");
        api.commonLogin(sdk.game, PaySupport.MAIL, "secret123");
        // Login alone brings the server's AppsFlyer events to two; entering the game would add the
        // third.
        SdkTestSupport.waitUntil("login events", () -> sdk.server.getAfEvents().size() == 2);
        api.doEnterGame(PaySupport.role("", "1001"));
        assertEquals("角色名稱有誤", ShadowToast.getTextOfLatestToast());
        api.doEnterGame(PaySupport.role("hero", ""));
        assertEquals("伺服器編號有誤", ShadowToast.getTextOfLatestToast());

        // Neither rejected role led to the enter-game event.
        assertFalse(afNames().contains("af_event5_after_enter_game"));

        api.event3AfterLoading();
        api.event3AfterLoading();
        // event3AfterLoading is one-time, so two calls track a single event.
        assertEquals(1, Collections.frequency(afNames(), "af_event3_after_loading"));
    }
}
