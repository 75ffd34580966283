/*
 * Exercises the login screen that GBSdkAPI.login opens after an agreed init. Every login path
 * tried here is blocked with a toast until the agreement tick is set, and the tick state is stored
 * as isAgreeContract "1" or "0". The guest test also checks the centred layout, the contract link
 * and the welcome screen that closes itself. The second test logs in as the Facebook test user,
 * logs out and logs in by e-mail; LOGIN results are read in order, so login(2) is the e-mail one.
 */
package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.Before;
import org.junit.Test;

/** The login screen: agreement tick, contract, guest, Facebook and e-mail login, welcome. */
public class LoginScreenTest extends Screens {

    @Before
    public void setUp() throws Exception {
        sdk.initAgreed();
    }

    @Test
    public void guestLoginNeedsTheTickThenWelcomesTheGuest() throws Exception {
        NortalioLoginActivity screen = loginScreen();
        // Checked before any tap, so the layout tested is the one first laid out.
        assertWholeInTheCentredPanel(screen, R.id.gb_agree, R.id.gb_contract);
        tap(screen, R.id.gb_quick_login);
        assertEquals("請同意用戶協議", toast());
        tap(screen, R.id.gb_fb_login);
        assertEquals("請同意用戶協議", toast());
        // Neither blocked attempt may produce a LOGIN result.
        assertTrue(logins().isEmpty());

        // tick, untick, tick: the box shows each state and the choice is kept
        tap(screen, R.id.gb_agree);
        // Each tap flips the drawable between the two mipmaps and writes the matching flag at
        // once.
        assertTick(screen, R.mipmap.gb_selected2, "1");
        tap(screen, R.id.gb_agree);
        assertTick(screen, R.mipmap.gb_selected1, "0");
        tap(screen, R.id.gb_agree);
        assertTick(screen, R.mipmap.gb_selected2, "1");

        // The contract opens outside the SDK as an ACTION_VIEW intent for memRuleUrl, not in the
        // screen.
        tap(screen, R.id.gb_contract);
        Intent contract = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contract.getAction());
        assertEquals(GBHttpHelper.getInstance().memRuleUrl, contract.getDataString());

        tap(screen, R.id.gb_quick_login);
        LoginResult guest = login(1);
        assertEquals(0, guest.getCode());
        // Guest names carry the guest_ prefix, and every session field must be non-empty.
        assertTrue(guest.getUserName().startsWith("guest_"));
        assertTrue(guest.getUserId().length() > 0 && guest.getToken().length() > 0
                && guest.getSign().length() > 0 && guest.getTimeStamp().length() > 0);
        // A guest is saved with this marker in place of a password.
        assertEquals("is_tourist_login", ShareFileUtil.getSingerSting(screen, "pwd"));
        assertTrue(screen.isFinishing());

        // After a login the finished screen starts a welcome screen, which must close on its own
        // within 2 s of fake time.
        NortalioLoginActivity welcome = opened(screen);
        assertTrue(text(welcome, R.id.nortalio_welcome_name).contains(guest.getUserName()));
        idle(2000);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void facebookAndMailLogins() throws Exception {
        sdk.server.addMember("amy@example.com", "secret1");
        // Makes the Facebook LoginManager report this signed-in user, id first, so the Facebook
        // button completes as this user.
        LoginManager.setSignedInUser("4711", "fb4711@example.com");
        NortalioLoginActivity screen = loginScreen();
        tap(screen, R.id.gb_agree);
        tap(screen, R.id.gb_fb_login);
        LoginResult fb = login(1);
        assertEquals(0, fb.getCode());
        assertEquals("fb4711@example.com", fb.getUserName());
        // A Facebook login is remembered by a flag and the Facebook id, not by a password.
        assertEquals("1", ShareFileUtil.getSingerSting(screen, "facebook_login"));
        assertEquals("4711", ShareFileUtil.getSingerSting(screen, "fb_id"));
        assertTrue(screen.isFinishing());

        // After a logout loginScreen opens a new screen, and the toast that follows shows that the
        // tick must be set again on it.
        GBSdkAPI.getInstance().logout();
        screen = loginScreen();
        tap(screen, R.id.gb_mail_login);
        assertEquals("請同意用戶協議", toast());
        tap(screen, R.id.gb_agree);
        tap(screen, R.id.gb_mail_login);
        // The padded mail must still log in, and the result's user name comes back without the
        // spaces.
        type(screen, R.id.nortalio_edt_account2, " amy@example.com ");
        type(screen, R.id.nortalio_edt_pwd2, "secret1");
        tap(screen, R.id.nortalio_login);
        LoginResult mail = login(2);
        assertEquals(0, mail.getCode());
        assertEquals("amy@example.com", mail.getUserName());
        assertEquals("secret1", ShareFileUtil.getSingerSting(screen, "pwd"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Checks what the tick shows, by the resource its drawable was created from, and the flag
     * saved for it.
     */
    private static void assertTick(NortalioLoginActivity screen, int mipmap, String saved) {
        ImageView tick = (ImageView) screen.findViewById(R.id.gb_agree);
        assertEquals(mipmap, shadowOf(tick.getDrawable()).getCreatedFromResId());
        assertEquals(saved, ShareFileUtil.getSingerSting(screen, "isAgreeContract"));
    }

    /** The views lie whole inside the panel that the fragment sizes, and the panel is centred. */
    private static void assertWholeInTheCentredPanel(NortalioLoginActivity screen, int... ids) {
        ViewGroup container = screen.findViewById(R.id.nortalio_details);
        // The panel is taken as the first child of nortalio_details, so a layout that puts another
        // child first breaks this check.
        ViewGroup panel = (ViewGroup) container.getChildAt(0);
        // Integer halves: with a 1080-wide container and a 601-wide panel, the panel must start at
        // (1080 - 601) / 2 = 239.
        assertEquals((container.getWidth() - panel.getWidth()) / 2, panel.getLeft());
        assertEquals((container.getHeight() - panel.getHeight()) / 2, panel.getTop());
        for (int id : ids) {
            View v = screen.findViewById(id);
            Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
            // Maps the view's own rect into panel coordinates through any nesting in between.
            panel.offsetDescendantRectToMyCoords(v, r);
            // An empty rect fails too, so a view laid out with zero size cannot pass as inside.
            assertTrue(r + " in " + panel.getWidth() + "x" + panel.getHeight(),
                    !r.isEmpty() && new Rect(0, 0, panel.getWidth(), panel.getHeight()).contains(r));
        }
    }
}
