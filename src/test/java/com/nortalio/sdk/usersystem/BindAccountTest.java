package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: a guest's account page, the member rules, and binding the guest to an e-mail account. */
@RunWith(RobolectricTestRunner.class)
public class BindAccountTest {

    private final Screens s = new Screens();

    @Before
    public void setUp() throws Exception {
        s.setUp();
        s.sdk.initAgreed();
        s.sdk.server.addMember("eve@example.com", "evepass1");
    }

    @After
    public void tearDown() throws Exception {
        s.sdk.tearDown();
    }

    @Test
    public void guestBindsToAMailAccount() throws Exception {
        GBHttpHelper.getInstance().touristInRequest(s.sdk.game);
        String guest = s.login(1).getUserName();

        // the floating panel's account entry for a guest
        NortalioLoginActivity screen = s.open("account_manager");
        assertEquals(guest, Screens.text(screen, R.id.nortalio_account));
        Screens.tap(screen, R.id.nortalio_bind_account);
        assertEquals(screen.getString(R.string.gb_account_bind), Screens.text(screen, R.id.nortalio_title));
        assertFalse(Screens.shows(screen, R.id.nortalio_backlogin));

        Screens.tap(screen, R.id.nortalio_ll1);
        WebView rules = (WebView) screen.findViewById(R.id.nortalio_webview);
        assertEquals(GBHttpHelper.getInstance().memRuleUrl, shadowOf(rules).getLastLoadedUrl());
        Screens.tap(screen, R.id.nortalio_close);
        assertEquals(screen.getString(R.string.gb_bind_account), Screens.text(screen, R.id.nortalio_register));

        Screens.type(screen, R.id.nortalio_mail, "eve@example.com");
        Screens.type(screen, R.id.nortalio_pwd, "guestpw1");
        Screens.type(screen, R.id.nortalio_pwd_confirm, "guestpw1");
        Screens.tap(screen, R.id.nortalio_register);
        Screens.waitToast("此電子信箱已被註冊");
        assertFalse(screen.isFinishing());

        Screens.type(screen, R.id.nortalio_mail, "fay@example.com");
        Screens.tap(screen, R.id.nortalio_register);
        Screens.waitToast("綁定成功");
        assertTrue(screen.isFinishing());
        assertEquals("fay@example.com", ShareFileUtil.getSingerSting(screen, "user_name"));

        // the guest is an e-mail member now
        GBSdkAPI.getInstance().logout();
        GBSdkAPI.getInstance().commonLogin(s.sdk.game, "fay@example.com", "guestpw1");
        assertEquals(0, s.login(2).getCode());
        assertEquals(s.login(1).getUserId(), s.login(2).getUserId());
    }
}
