/*
 * Walks the login activity's register, forgotten-password and change-password forms against the
 * test server, using the typing and tapping helpers of Screens. setUp starts each test from an
 * initialised SDK with one member on the server. Each outcome is read from the toast the form
 * shows, the n-th LOGIN result, whether the screen finishes, and the state kept by the server or
 * stored locally.
 */
package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.Before;
import org.junit.Test;

/** Register, forgotten password and change password, each sent and the server's answer shown. */
public class AccountFormsTest extends Screens {

    @Before
    public void setUp() throws Exception {
        sdk.initAgreed();
        sdk.server.addMember("cat@example.com", "catpass1");
    }

    /** The e-mail login page, reached as a person does. */
    private NortalioLoginActivity mailPage() throws Exception {
        // The agree box is ticked first, as a person must, and then the mail form is opened.
        NortalioLoginActivity screen = loginScreen();
        tap(screen, R.id.gb_agree);
        tap(screen, R.id.gb_mail_login);
        return screen;
    }

    private static void fill(NortalioLoginActivity screen, String mail, String pwd, String confirm) {
        type(screen, R.id.nortalio_mail, mail);
        type(screen, R.id.nortalio_pwd, pwd);
        type(screen, R.id.nortalio_pwd_confirm, confirm);
    }

    @Test
    public void registerRefusesATakenMailThenLogsTheNewMemberIn() throws Exception {
        NortalioLoginActivity screen = mailPage();
        // The first tap on register switches to the register form, and the second, after filling
        // it, sends the form.
        tap(screen, R.id.nortalio_register);
        fill(screen, "cat@example.com", "newpass1", "newpass1");
        tap(screen, R.id.nortalio_register);
        waitToast("此電子信箱已被註冊");
        // A taken mail still produces a LOGIN result, code 1103, and the screen stays open, so the
        // next LOGIN result is the new member's.
        assertEquals(1103, login(1).getCode());
        assertFalse(screen.isFinishing());

        fill(screen, "dan@example.com", "danpass1", "danpass1");
        tap(screen, R.id.nortalio_register);
        LoginResult result = login(2);
        assertEquals(0, result.getCode());
        assertEquals("dan@example.com", result.getUserName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgottenPasswordIsMailedAndCloseCancels() throws Exception {
        NortalioLoginActivity screen = mailPage();
        tap(screen, R.id.nortalio_forget_password);
        type(screen, R.id.nortalio_mail, "nobody@example.com");
        tap(screen, R.id.nortalio_find_password);
        waitToast("此電子信箱尚未註冊");

        type(screen, R.id.nortalio_mail, "cat@example.com");
        tap(screen, R.id.nortalio_find_password);
        waitToast("新密碼已寄至 cat@example.com");
        assertNotNull(sdk.server.mailedPassword("cat@example.com"));
        // Once the mail is sent the form goes back to the quick-login choice, which appears after
        // the looper runs.
        idle(0);
        assertTrue(shows(screen, R.id.gb_quick_login));

        // the forgotten-password page again (the tick is kept), closed: the login is cancelled
        tap(screen, R.id.gb_mail_login);
        tap(screen, R.id.nortalio_forget_password);
        // Closing the forgotten-password form ends the login as cancelled, with code 2 and the
        // message "login cancel", and the screen finishes.
        tap(screen, R.id.nortalio_close);
        LoginResult cancel = login(1);
        assertEquals(2, cancel.getCode());
        assertEquals("login cancel", cancel.getMessage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        GBSdkAPI.getInstance().commonLogin(sdk.game, "cat@example.com", "catpass1");
        assertEquals(0, login(1).getCode());
        shadowOf(sdk.game).getNextStartedActivity(); // the welcome
        GBSdkAPI.getInstance().updatePassword();
        // updatePassword opens the login activity on its change-password form.
        NortalioLoginActivity screen = opened(sdk.game);
        type(screen, R.id.nortalio_old_pwd, "wrongpass");
        type(screen, R.id.nortalio_pwd, "catpass2");
        type(screen, R.id.nortalio_pwd_confirm, "catpass2");
        tap(screen, R.id.nortalio_update_password);
        // The server refuses a wrong old password, and the screen stays open for another try.
        waitToast("原密碼錯誤");
        assertFalse(screen.isFinishing());

        type(screen, R.id.nortalio_old_pwd, "catpass1");
        tap(screen, R.id.nortalio_update_password);
        waitToast("密碼修改成功");
        assertTrue(screen.isFinishing());
        // After a successful change, the new password is stored under the pwd key.
        assertEquals("catpass2", ShareFileUtil.getSingerSting(screen, "pwd"));
    }
}
