package com.nortalio.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.newFloatView.EnFloatingView;
import com.nortalio.sdk.newFloatView.FloatingView;
import com.nortalio.sdk.other.NortalioThirdPayActivity;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowOpen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 21, other mode: the third-party pay page for the player's role, from pay and from the panel. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPayTest {

    private final SdkTestSupport sdk = new SdkTestSupport();

    @Before
    public void setUp() throws Exception {
        sdk.setUp(3600);
    }

    @After
    public void tearDown() throws Exception {
        FloatingView.get().remove();
        sdk.tearDown();
    }

    @Test
    public void otherModeOpensThirdPayPageForTheRole() throws Exception {
        sdk.game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit()
                .putBoolean("user_agree", true).commit();
        GBSdkAPI api = GBSdkAPI.getInstance();
        api.init(sdk.game, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET,
                SdkTestSupport.GAME_CODE, "pay-key", 0, false);
        SdkTestSupport.waitUntil("INIT", () -> !sdk.results(GBCallbackType.INIT).isEmpty());
        sdk.server.addMember(PaySupport.MAIL, "secret123");
        api.commonLogin(sdk.game, PaySupport.MAIL, "secret123");
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        PaySupport.drainStarted(sdk.game);

        api.pay(PaySupport.payBundle("bwu_60_gold"));
        assertEquals("尚未進入遊戲", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sdk.game).getNextStartedActivity());

        GBStatisticsParames role = new GBStatisticsParames();
        role.setRoleName("hero");
        role.setRoleId("7");
        role.setServerId("1001");
        role.setRoleLevel("12");
        api.doEnterGame(role);
        PaySupport.wait(600);
        api.pay(PaySupport.payBundle("bwu_60_gold"));
        Intent intent = PaySupport.started(sdk.game, NortalioThirdPayActivity.class);
        NortalioThirdPayActivity page = Robolectric.buildActivity(NortalioThirdPayActivity.class, intent).setup().get();
        Uri url = Uri.parse(shadowOf((WebView) page.findViewById(R.id.nortalio_webview)).getLastLoadedUrl());
        assertEquals("/page/third_pay", url.getPath());
        assertEquals(SdkTestSupport.GAME_CODE, url.getQueryParameter("game_code"));
        assertEquals("hero", url.getQueryParameter("role_name"));
        assertEquals("1001", url.getQueryParameter("server_id"));
        page.findViewById(R.id.nortalio_close).performClick();
        assertTrue(page.isFinishing());

        // the panel's entry outside Google mode
        api.onResume(sdk.game);
        PaySupport.wait(600);
        PaySupport.tap(PaySupport.find(sdk.game.findViewById(android.R.id.content), EnFloatingView.class));
        FloatWindowOpen panel = PaySupport.find(sdk.game.findViewById(android.R.id.content), FloatWindowOpen.class);
        panel.findViewById(R.id.lay_float_thirdpay_site).performClick();
        PaySupport.started(sdk.game, NortalioThirdPayActivity.class);
    }
}
