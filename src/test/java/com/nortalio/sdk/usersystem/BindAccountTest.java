/*
 * Walks a guest through binding to an e-mail account. A guest login is made directly over HTTP,
 * the account screen is opened with the account_manager key, and the bind form is filled in. The
 * first attempt uses a mail already registered on the test server and must fail with the screen
 * still open; the second uses a fresh mail and finishes the screen. Logging in with the new mail
 * must then return the same user id as the guest.
 */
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

import org.junit.Before;
import org.junit.Test;

/** A guest's account page, the member rules, and binding the guest to an e-mail account. */
public class BindAccountTest extends Screens {

    @Before
    public void setUp() throws Exception {
        sdk.initAgreed();
        sdk.server.addMember("eve@example.com", "evepass1");
    }

    @Test
    public void guestBindsToAMailAccount() throws Exception {
        // The guest request is sent straight to the server, without the login screen; login(1)
        // waits for its result.
        GBHttpHelper.getInstance().touristInRequest(sdk.game);
        String guest = login(1).getUserName();

        // the floating panel's account entry for a guest
        NortalioLoginActivity screen = open("account_manager");
        // For a guest, the account entry shows the guest's generated name.
        assertEquals(guest, text(screen, R.id.nortalio_account));
        tap(screen, R.id.nortalio_bind_account);
        assertEquals(screen.getString(R.string.gb_account_bind), text(screen, R.id.nortalio_title));
        assertFalse(shows(screen, R.id.nortalio_backlogin));

        // This entry opens the member rules in the screen's own web view.
        tap(screen, R.id.nortalio_ll1);
        WebView rules = (WebView) screen.findViewById(R.id.nortalio_webview);
        // The rules page loads memRuleUrl, the address the SDK holds for the member rules.
        assertEquals(GBHttpHelper.getInstance().memRuleUrl, shadowOf(rules).getLastLoadedUrl());
        // Closing the rules returns to the bind form, whose register button reads as a bind
        // button.
        tap(screen, R.id.nortalio_close);
        assertEquals(screen.getString(R.string.gb_bind_account), text(screen, R.id.nortalio_register));

        type(screen, R.id.nortalio_mail, "eve@example.com");
        type(screen, R.id.nortalio_pwd, "guestpw1");
        type(screen, R.id.nortalio_pwd_confirm, "guestpw1");
        tap(screen, R.id.nortalio_register);
        // The mail was registered in setUp, so the server refuses the bind and the screen stays
        // open.
        waitToast("此電子信箱已被註冊");
        assertFalse(screen.isFinishing());

        // Only the mail changes; the passwords typed before stay in the fields.
        type(screen, R.id.nortalio_mail, "fay@example.com");
        tap(screen, R.id.nortalio_register);
        waitToast("綁定成功");
        assertTrue(screen.isFinishing());
        // A successful bind saves the new mail as the remembered user name.
        assertEquals("fay@example.com", ShareFileUtil.getSingerSting(screen, "user_name"));

        // the guest is an e-mail member now
        GBSdkAPI.getInstance().logout();
        GBSdkAPI.getInstance().commonLogin(sdk.game, "fay@example.com", "guestpw1");
        assertEquals(0, login(2).getCode());
        // The same userId for the guest result and the mail login shows that binding kept the
        // account instead of making a new one.
        assertEquals(login(1).getUserId(), login(2).getUserId());
    }
}
