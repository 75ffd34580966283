package com.nortalio.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.customerservice.CustomerActivity;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.other.GBGooglePlay;
import com.nortalio.sdk.other.NortalioFansActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 24: notice, fan page, customer service and GBGooglePlay load their addresses and close. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private final SdkTestSupport sdk = new SdkTestSupport();

    @Before
    public void setUp() throws Exception {
        sdk.setUp(3600);
        // signed as an installed app is (the login screen reads the signature)
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
    }

    @After
    public void tearDown() throws Exception {
        sdk.tearDown();
    }

    private static String loaded(Activity page) {
        PaySupport.wait(0);
        return shadowOf((WebView) page.findViewById(ResourceUtil.getId(page, "nortalio_webview"))).getLastLoadedUrl();
    }

    private static void close(Activity page) {
        page.findViewById(ResourceUtil.getId(page, "nortalio_close")).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pagesLoadTheirAddressesAndClose() throws Exception {
        PaySupport.loginMember(sdk);
        GBHttpHelper helper = GBHttpHelper.getInstance();

        GBSdkAPI.getInstance().readNotice();
        Intent notice = PaySupport.started(sdk.game, NortalioLoginActivity.class);
        Activity page = Robolectric.buildActivity(NortalioLoginActivity.class, notice).setup().get();
        assertEquals(helper.noticeUrl, loaded(page));
        assertTrue(helper.noticeUrl.contains("/page/notice"));
        close(page);

        page = Robolectric.buildActivity(NortalioFansActivity.class).setup().get();
        assertEquals(helper.fansUlr, loaded(page));
        assertTrue(helper.fansUlr.contains("/page/fans"));
        close(page);

        GBStatisticsParames role = new GBStatisticsParames();
        role.setRoleName("hero");
        role.setRoleId("7");
        role.setServerId("1001");
        role.setRoleLevel("12");
        GBSdkAPI.getInstance().doEnterGame(role);
        page = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Uri customer = Uri.parse(loaded(page));
        assertEquals("/page/customer_service", customer.getPath());
        assertEquals(PaySupport.MAIL, customer.getQueryParameter("user_name"));
        assertEquals("hero", customer.getQueryParameter("role_name"));
        close(page);

        Intent play = new Intent(sdk.game, GBGooglePlay.class).putExtra("url", "https://play.example/app");
        page = Robolectric.buildActivity(GBGooglePlay.class, play).setup().get();
        assertEquals("https://play.example/app",
                shadowOf((WebView) page.findViewById(R.id.gb_play_webview)).getLastLoadedUrl());
    }
}
