package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Job 16: a saved user logs in by itself after 2 s, unless the person switches account first. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private final Screens s = new Screens();

    @Before
    public void setUp() throws Exception {
        s.setUp();
        s.sdk.initAgreed();
        s.sdk.server.addMember("bob@example.com", "bobpass1");
        // the user a previous e-mail login saved
        Map<String, String> saved = new HashMap<String, String>();
        saved.put("user_name", "bob@example.com");
        saved.put("pwd", "bobpass1");
        saved.put("facebook_login", "0");
        ShareFileUtil.setSharePerence(s.sdk.game, saved);
    }

    @After
    public void tearDown() throws Exception {
        s.sdk.tearDown();
    }

    @Test
    public void savedUserLogsInAfterTwoSeconds() throws Exception {
        NortalioLoginActivity screen = s.loginScreen();
        assertEquals("bob@example.com", Screens.text(screen, R.id.nortalio_account));
        Screens.tap(screen, R.id.nortalio_logo);
        assertEquals(screen.getString(R.string.nortalio_sdk_version), Screens.toast());
        Screens.idle(500);
        Thread.sleep(300);
        Screens.idle(0);
        assertTrue(s.logins().isEmpty());

        Screens.idle(1000);
        LoginResult result = s.login(1);
        assertEquals(0, result.getCode());
        assertEquals("bob@example.com", result.getUserName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchAccountStopsItAndShowsTheLoginForm() throws Exception {
        NortalioLoginActivity screen = s.loginScreen();
        Screens.tap(screen, R.id.nortalio_switch_account);
        assertTrue(Screens.shows(screen, R.id.gb_quick_login));
        assertEquals("", ShareFileUtil.getSingerSting(screen, "user_name"));
        Screens.idle(3000);
        Thread.sleep(300);
        Screens.idle(0);
        assertTrue(s.logins().isEmpty());
        assertFalse(screen.isFinishing());
    }
}
