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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: register, forgotten password and change password, each sent and the server's answer shown. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {

    private final Screens s = new Screens();

    @Before
    public void setUp() throws Exception {
        s.setUp();
        s.sdk.initAgreed();
        s.sdk.server.addMember("cat@example.com", "catpass1");
    }

    @After
    public void tearDown() throws Exception {
        s.sdk.tearDown();
    }

    /** The e-mail login page, reached as a person does. */
    private NortalioLoginActivity mailPage() throws Exception {
        NortalioLoginActivity screen = s.loginScreen();
        Screens.tap(screen, R.id.gb_agree);
        Screens.tap(screen, R.id.gb_mail_login);
        return screen;
    }

    private static void fill(NortalioLoginActivity screen, String mail, String pwd, String confirm) {
        Screens.type(screen, R.id.nortalio_mail, mail);
        Screens.type(screen, R.id.nortalio_pwd, pwd);
        Screens.type(screen, R.id.nortalio_pwd_confirm, confirm);
    }

    @Test
    public void registerRefusesATakenMailThenLogsTheNewMemberIn() throws Exception {
        NortalioLoginActivity screen = mailPage();
        Screens.tap(screen, R.id.nortalio_register);
        fill(screen, "cat@example.com", "newpass1", "newpass1");
        Screens.tap(screen, R.id.nortalio_register);
        Screens.waitToast("此電子信箱已被註冊");
        assertEquals(1103, s.login(1).getCode());
        assertFalse(screen.isFinishing());

        fill(screen, "dan@example.com", "danpass1", "danpass1");
        Screens.tap(screen, R.id.nortalio_register);
        LoginResult result = s.login(2);
        assertEquals(0, result.getCode());
        assertEquals("dan@example.com", result.getUserName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgottenPasswordIsMailedAndCloseCancels() throws Exception {
        NortalioLoginActivity screen = mailPage();
        Screens.tap(screen, R.id.nortalio_forget_password);
        Screens.type(screen, R.id.nortalio_mail, "nobody@example.com");
        Screens.tap(screen, R.id.nortalio_find_password);
        Screens.waitToast("此電子信箱尚未註冊");

        Screens.type(screen, R.id.nortalio_mail, "cat@example.com");
        Screens.tap(screen, R.id.nortalio_find_password);
        Screens.waitToast("新密碼已寄至 cat@example.com");
        assertNotNull(s.sdk.server.mailedPassword("cat@example.com"));
        Screens.idle(0);
        assertTrue(Screens.shows(screen, R.id.gb_quick_login));

        // the forgotten-password page again (the tick is kept), closed: the login is cancelled
        Screens.tap(screen, R.id.gb_mail_login);
        Screens.tap(screen, R.id.nortalio_forget_password);
        Screens.tap(screen, R.id.nortalio_close);
        LoginResult cancel = s.login(1);
        assertEquals(2, cancel.getCode());
        assertEquals("login cancel", cancel.getMessage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        GBSdkAPI.getInstance().commonLogin(s.sdk.game, "cat@example.com", "catpass1");
        assertEquals(0, s.login(1).getCode());
        shadowOf(s.sdk.game).getNextStartedActivity(); // the welcome
        GBSdkAPI.getInstance().updatePassword();
        NortalioLoginActivity screen = s.opened(s.sdk.game);
        Screens.type(screen, R.id.nortalio_old_pwd, "wrongpass");
        Screens.type(screen, R.id.nortalio_pwd, "catpass2");
        Screens.type(screen, R.id.nortalio_pwd_confirm, "catpass2");
        Screens.tap(screen, R.id.nortalio_update_password);
        Screens.waitToast("原密碼錯誤");
        assertFalse(screen.isFinishing());

        Screens.type(screen, R.id.nortalio_old_pwd, "catpass1");
        Screens.tap(screen, R.id.nortalio_update_password);
        Screens.waitToast("密碼修改成功");
        assertTrue(screen.isFinishing());
        assertEquals("catpass2", ShareFileUtil.getSingerSting(screen, "pwd"));
    }
}
