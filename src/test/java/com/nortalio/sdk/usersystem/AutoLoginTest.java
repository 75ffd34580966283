/*
 * Checks the timed auto-login that the login screen runs for a user saved in shared preferences.
 * setUp registers the member on the test account server and writes the saved name, password and a
 * non-Facebook flag; each test then opens the screen through GBSdkAPI.login. Time is driven by the
 * main looper's fake clock, and real sleeps let background HTTP work land before the looper is
 * idled again.
 */
package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** A saved user logs in by itself after 2 s, unless the person switches account first. */
public class AutoLoginTest extends Screens {

    @Before
    public void setUp() throws Exception {
        sdk.initAgreed();
        sdk.server.addMember("bob@example.com", "bobpass1");
        // the user a previous e-mail login saved
        Map<String, String> saved = new HashMap<String, String>();
        saved.put("user_name", "bob@example.com");
        saved.put("pwd", "bobpass1");
        saved.put("facebook_login", "0");
        ShareFileUtil.setSharePerence(sdk.game, saved);
    }

    @Test
    public void savedUserLogsInAfterTwoSeconds() throws Exception {
        // start and shown bracket the screen's opening. The 1.9 s check counts from start and the
        // 2 s check counts from shown, so the test holds whichever of the two moments the timer
        // starts from.
        long start = SystemClock.uptimeMillis();
        NortalioLoginActivity screen = loginScreen();
        long shown = SystemClock.uptimeMillis();
        assertEquals("bob@example.com", text(screen, R.id.nortalio_account));
        tap(screen, R.id.nortalio_logo);
        assertEquals(screen.getString(R.string.nortalio_sdk_version), toast());

        // just under 2 s since the screen began opening: nothing sent yet
        idle(start + 1900 - SystemClock.uptimeMillis());
        // A real sleep lets any request already sent in the background finish before the looper is
        // idled again.
        Thread.sleep(300);
        idle(0);
        // No LOGIN result yet means the login has not fired before the 2 s mark.
        assertTrue(logins().isEmpty());

        // Advancing to 2 s after the screen was shown must fire the login; login(1) then waits for
        // its result.
        idle(shown + 2000 - SystemClock.uptimeMillis());
        LoginResult result = login(1);
        assertEquals(0, result.getCode());
        assertEquals("bob@example.com", result.getUserName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchAccountStopsItAndShowsTheLoginForm() throws Exception {
        NortalioLoginActivity screen = loginScreen();
        // Switching account replaces the saved user with the login form, where the guest button
        // shows.
        tap(screen, R.id.nortalio_switch_account);
        assertTrue(shows(screen, R.id.gb_quick_login));
        // Switching also clears the saved user name in preferences.
        assertEquals("", ShareFileUtil.getSingerSting(screen, "user_name"));
        // Idling well past the 2 s mark, plus a real sleep, shows that the pending login was
        // cancelled and not just delayed.
        idle(3000);
        Thread.sleep(300);
        idle(0);
        assertTrue(logins().isEmpty());
        assertFalse(screen.isFinishing());
    }
}
