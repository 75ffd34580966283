package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The forms' local rules (nothing is sent) and the logins the server or Facebook refuse. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private final Screens s = new Screens();
    private NortalioLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        s.setUp();
        s.sdk.initAgreed();
        s.sdk.server.addMember("hal@example.com", "halpass1");
        screen = s.loginScreen();
        Screens.tap(screen, R.id.gb_agree);
    }

    @After
    public void tearDown() throws Exception {
        s.sdk.tearDown();
    }

    /** Fills the fields (ids and texts in turn), taps the button, expects this string's toast. */
    private void refused(int button, int message, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            Screens.type(screen, (Integer) fields[i], (String) fields[i + 1]);
        }
        Screens.tap(screen, button);
        assertEquals(screen.getString(message), Screens.toast());
    }

    @Test
    public void mailLoginAndForgottenPasswordRules() throws Exception {
        Screens.tap(screen, R.id.gb_mail_login);
        int acct = R.id.nortalio_edt_account2, pwd = R.id.nortalio_edt_pwd2, login = R.id.nortalio_login;
        refused(login, R.string.nortalio_please_input_account_or_password, acct, "hal@example.com", pwd, "");
        refused(login, R.string.nortalio_pwd_error, pwd, "abc");
        refused(login, R.string.nortalio_mail_error, acct, "hal@example", pwd, "halpass1");

        Screens.tap(screen, R.id.nortalio_forget_password);
        refused(R.id.nortalio_find_password, R.string.nortalio_mail_empty);
        refused(R.id.nortalio_find_password, R.string.nortalio_mail_error, R.id.nortalio_mail, "hal.example.com");
        Screens.idle(1000);
        assertTrue(s.logins().isEmpty());
    }

    @Test
    public void registerBindAndChangePasswordRules() throws Exception {
        int mail = R.id.nortalio_mail, pwd = R.id.nortalio_pwd, confirm = R.id.nortalio_pwd_confirm;
        Screens.tap(screen, R.id.gb_mail_login);
        Screens.tap(screen, R.id.nortalio_register);
        int register = R.id.nortalio_register;
        refused(register, R.string.nortalio_please_input_account_or_password, mail, "ivy@example.com");
        refused(register, R.string.nortalio_mail_error, mail, "ivy@", pwd, "ivypass1");
        refused(register, R.string.nortalio_pwd_error, mail, "ivy@example.com", pwd, "ivy");
        refused(register, R.string.nortalio_two_pwd_error, pwd, "ivypass1", confirm, "ivypass2");

        screen = s.open("account_manager");
        Screens.tap(screen, R.id.nortalio_bind_account);
        refused(register, R.string.nortalio_please_input_account_or_password, pwd, "ivypass1");
        refused(register, R.string.nortalio_mail_error, mail, "ivy", pwd, "ivypass1");
        refused(register, R.string.nortalio_pwd_error, mail, "ivy@example.com", pwd, "ivy_pass1");
        refused(register, R.string.nortalio_two_pwd_error, pwd, "ivypass1", confirm, "ivypass");

        screen = s.open("update_password");
        int update = R.id.nortalio_update_password;
        refused(update, R.string.nortalio_old_pwd_empty);
        refused(update, R.string.nortalio_pwd_empty, R.id.nortalio_old_pwd, "ivypass1");
        refused(update, R.string.nortalio_two_pwd_empty, pwd, "ivypass2");
        refused(update, R.string.nortalio_pwd_error, pwd, "ivypass2ivypass2x", confirm, "ivypass2ivypass2x");
        refused(update, R.string.nortalio_two_pwd_error, pwd, "ivypass2", confirm, "ivypass3");
        Screens.idle(1000);
        assertTrue(s.logins().isEmpty());
    }

    @Test
    public void refusedLoginsKeepTheScreen() throws Exception {
        Screens.tap(screen, R.id.gb_fb_login);
        assertEquals(screen.getString(R.string.nortalio_login_fail), Screens.toast());

        Screens.tap(screen, R.id.gb_mail_login);
        Screens.type(screen, R.id.nortalio_edt_account2, "hal@example.com");
        Screens.type(screen, R.id.nortalio_edt_pwd2, "halpass2");
        Screens.tap(screen, R.id.nortalio_login);
        Screens.waitToast("密碼錯誤");
        assertEquals(1102, s.login(1).getCode());

        Screens.type(screen, R.id.nortalio_edt_account2, "ida@example.com");
        Screens.tap(screen, R.id.nortalio_login);
        Screens.waitToast("此電子信箱尚未註冊");
        assertEquals(1101, s.login(2).getCode());
        assertFalse(GBSdkAPI.getInstance().isLogin());
        assertFalse(screen.isFinishing());
    }
}
