/*
 * Clicks through the SDK's MainAc demo screen against the rule's server and checks what each
 * button leads to: a toast, a started activity, text in txtContent, or an analytics event. The
 * steps depend on their order, because each needs the state the previous one left. Pay before init
 * is refused, init needs the agreement preference, and entering the game and the role events need
 * a logged-in member.
 */
package com.nortalio.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.MainAc;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.newFloatView.FloatingView;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The SDK's demo screen, each button as its click handler says. */
@RunWith(RobolectricTestRunner.class)
public class MainAcTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Before
    public void setUp() throws Exception {
        // The demo inits with these literal credentials, so the server is told to accept them for
        // the same game code.
        sdk.server.addGame("YOUR_APP_CLIENT_ID", "YOUR_APP_CLIENT_SECRET", "KWU");
    }

    @After
    public void tearDown() throws Exception {
        // The FloatingView singleton is not cleared by the rule, so it is removed after each test.
        FloatingView.get().remove();
    }

    private static String lastFbEvent() {
        List<String> events = AppEventsLogger.getLoggedEvents();
        // This is the last event logged in the whole JVM; each check reads it right after a click,
        // so it is that click's event.
        return events.get(events.size() - 1);
    }

    @Test
    public void demoButtonsDoWhatTheirHandlersSay() throws Exception {
        MainAc demo = Robolectric.buildActivity(MainAc.class).setup().get();
        TextView text = demo.findViewById(R.id.txtContent);
        demo.findViewById(R.id.btn_google_pay).performClick();
        assertEquals("尚未初始化", ShadowToast.getTextOfLatestToast());

        demo.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit().putBoolean("user_agree", true).commit();
        demo.findViewById(R.id.btn_init).performClick();
        SdkTestSupport.waitUntil("INIT", () -> !sdk.results(GBCallbackType.INIT).isEmpty());
        // Once init succeeds, the demo shows the access token in its text view.
        assertEquals(GBHttpHelper.getInstance().accessToken, text.getText().toString());

        demo.findViewById(R.id.btn_login).performClick();
        // The login button only opens the login screen, so the login itself is done through
        // commonLogin.
        assertEquals("login", PaySupport.started(demo, NortalioLoginActivity.class).getStringExtra("login_key"));
        String uid = sdk.server.addMember(PaySupport.MAIL, "secret123");
        GBSdkAPI.getInstance().commonLogin(demo, PaySupport.MAIL, "secret123");
        // After login the text holds the user id and ends with the mail address.
        SdkTestSupport.waitUntil("LOGIN", () -> text.getText().toString().contains(uid));
        assertTrue(text.getText().toString().endsWith(PaySupport.MAIL));
        demo.findViewById(R.id.btn_login).performClick();
        // A second click on login, now logged in, is refused with a toast.
        assertEquals("會員已登入", ShadowToast.getTextOfLatestToast());

        demo.findViewById(R.id.btn_in_game).performClick();
        // Entering the game from the demo uses server 1001 and brings the server's AppsFlyer
        // events to three.
        SdkTestSupport.waitUntil("enter game", () -> sdk.server.getAfEvents().size() == 3);
        assertEquals("1001", GBSdkAPI.getInstance().serverId);
        demo.findViewById(R.id.btn_create_role).performClick();
        assertEquals("FBSDKAppEventNameCreateRole", lastFbEvent());
        demo.findViewById(R.id.btn_role_level).performClick();
        // The role-level button reports level 3 to both libraries.
        assertEquals("FBSDKAppEventNameAchievedLevel_3", lastFbEvent());
        List<AppsFlyerLib.Event> af = AppsFlyerLib.getInstance().getTrackedEvents();
        assertEquals(AFInAppEventType.LEVEL_ACHIEVED + "_3", af.get(af.size() - 1).name);

        demo.findViewById(R.id.btn_google_pay).performClick();
        // With init, login and a role in place, pay opens NortalioPayActivity for the bwu_60_gold
        // product.
        assertEquals("bwu_60_gold", PaySupport.started(demo, NortalioPayActivity.class).getStringExtra("sku"));
    }
}
