/*
 * Checks the account forms' local rules, where each refusal shows a string-resource toast and
 * sends nothing, and the logins that the server or the Facebook stub refuse. setUp initialises the
 * SDK, adds one member and opens the login screen with its agree box ticked. refused fills fields
 * given as id and text pairs, taps a button and compares the latest toast with a string resource.
 * Typed fields keep their text between calls, so each call gives only the fields it changes. At
 * the end of the rule tests, an empty LOGIN list shows that no request got through.
 */
package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.login.LoginManager;
import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The forms' local rules (nothing is sent) and the logins the server or Facebook refuse. */
public class AccountRulesTest extends Screens {

    private NortalioLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        sdk.initAgreed();
        sdk.server.addMember("hal@example.com", "halpass1");
        screen = loginScreen();
        tap(screen, R.id.gb_agree);
    }

    /** Fills the fields (ids and texts in turn), taps the button, expects this string's toast. */
    private void refused(int button, int message, Object... fields) {
        // Fields must come in id and text pairs, because the loop reads fields[i] as an Integer
        // and fields[i + 1] as a String.
        for (int i = 0; i < fields.length; i += 2) {
            type(screen, (Integer) fields[i], (String) fields[i + 1]);
        }
        tap(screen, button);
        assertEquals(screen.getString(message), toast());
    }

    @Test
    public void mailLoginAndForgottenPasswordRules() throws Exception {
        tap(screen, R.id.gb_mail_login);
        int acct = R.id.nortalio_edt_account2, pwd = R.id.nortalio_edt_pwd2, login = R.id.nortalio_login;
        // The checks run in this order: an empty password, then the three-character "abc", then a
        // mail with no dot after the @.
        refused(login, R.string.nortalio_please_input_account_or_password, acct, "hal@example.com", pwd, "");
        refused(login, R.string.nortalio_pwd_error, pwd, "abc");
        refused(login, R.string.nortalio_mail_error, acct, "hal@example", pwd, "halpass1");

        tap(screen, R.id.nortalio_forget_password);
        // With no mail typed, the forgotten-password form reports an empty mail.
        refused(R.id.nortalio_find_password, R.string.nortalio_mail_empty);
        refused(R.id.nortalio_find_password, R.string.nortalio_mail_error, R.id.nortalio_mail, "hal.example.com");
        // The clock runs on so that any request sent would have answered by now; the LOGIN list
        // stays empty.
        idle(1000);
        assertTrue(logins().isEmpty());
    }

    @Test
    public void registerBindAndChangePasswordRules() throws Exception {
        int mail = R.id.nortalio_mail, pwd = R.id.nortalio_pwd, confirm = R.id.nortalio_pwd_confirm;
        tap(screen, R.id.gb_mail_login);
        tap(screen, R.id.nortalio_register);
        int register = R.id.nortalio_register;
        refused(register, R.string.nortalio_please_input_account_or_password, mail, "ivy@example.com");
        refused(register, R.string.nortalio_mail_error, mail, "ivy@", pwd, "ivypass1");
        refused(register, R.string.nortalio_pwd_error, mail, "ivy@example.com", pwd, "ivy");
        refused(register, R.string.nortalio_two_pwd_error, pwd, "ivypass1", confirm, "ivypass2");

        // The bind form reuses the register button id and the same checks, and "ivy_pass1" shows
        // that a password with an underscore is refused.
        screen = open("account_manager");
        tap(screen, R.id.nortalio_bind_account);
        refused(register, R.string.nortalio_please_input_account_or_password, pwd, "ivypass1");
        refused(register, R.string.nortalio_mail_error, mail, "ivy", pwd, "ivypass1");
        refused(register, R.string.nortalio_pwd_error, mail, "ivy@example.com", pwd, "ivy_pass1");
        refused(register, R.string.nortalio_two_pwd_error, pwd, "ivypass1", confirm, "ivypass");

        screen = open("update_password");
        int update = R.id.nortalio_update_password;
        // With nothing typed, the old password is checked first, then the new one, then the
        // confirmation.
        refused(update, R.string.nortalio_old_pwd_empty);
        refused(update, R.string.nortalio_pwd_empty, R.id.nortalio_old_pwd, "ivypass1");
        refused(update, R.string.nortalio_two_pwd_empty, pwd, "ivypass2");
        // "ivcxclq6kbrikkc2t" is 17 characters (8 + 8 + 1), and it is refused as a password error
        // even when both fields match.
        refused(update, R.string.nortalio_pwd_error, pwd, "ivcxclq6kbrikkc2t", confirm, "ivcxclq6kbrikkc2t");
        refused(update, R.string.nortalio_two_pwd_error, pwd, "ivypass2", confirm, "ivypass3");
        idle(1000);
        assertTrue(logins().isEmpty());
    }

    @Test
    public void refusedLoginsKeepTheScreen() throws Exception {
        // With no signed-in Facebook user, the Facebook button fails at once with a toast.
        tap(screen, R.id.gb_fb_login);
        assertEquals(screen.getString(R.string.nortalio_login_fail), toast());

        tap(screen, R.id.gb_mail_login);
        type(screen, R.id.nortalio_edt_account2, "hal@example.com");
        type(screen, R.id.nortalio_edt_pwd2, "halpass2");
        tap(screen, R.id.nortalio_login);
        waitToast("密碼錯誤");
        // A wrong password gives LOGIN code 1102 and an unknown mail gives 1101; neither logs the
        // member in or closes the screen.
        assertEquals(1102, login(1).getCode());
        idle(0);
        // the form is made anew, so its "Loading..." dialog does not stay over the screen
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(screen, R.id.nortalio_edt_account2, "ida@example.com");
        type(screen, R.id.nortalio_edt_pwd2, "halpass2");
        tap(screen, R.id.nortalio_login);
        waitToast("此電子信箱尚未註冊");
        assertEquals(1101, login(2).getCode());
        assertFalse(GBSdkAPI.getInstance().isLogin());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void facebookProfileErrorFailsTheLogin() throws Exception {
        // A signed-in stub user is set and the clock is run before the click, so the sign-in
        // completes at once.
        LoginManager.setSignedInUser("4711", null);
        idle(600);
        screen.findViewById(R.id.gb_fb_login).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();   // signed in; the profile request waits
        LoginManager.setSignedInUser("4712", null);      // so it carries another user's token
        idle(0);
        // The profile answer belongs to another user, so the login fails with code 2 and the
        // screen closes.
        assertEquals(2, login(1).getCode());
        assertTrue(screen.isFinishing());
    }
}
