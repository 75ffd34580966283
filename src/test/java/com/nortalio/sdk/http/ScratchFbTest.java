package com.nortalio.sdk.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.facebook.login.LoginManager;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.ShareFileUtil;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchFbTest {
    private final SdkTestSupport sdk = new SdkTestSupport();
    @Before public void setUp() throws Exception { sdk.setUp(3600); }
    @After public void tearDown() throws Exception { sdk.tearDown(); LoginManager.setSignedInUser(null, null); }

    @Test public void fb() throws Exception {
        sdk.initAgreed();
        Intent i = new Intent(sdk.game, NortalioLoginActivity.class).putExtra("login_key", "login");
        NortalioLoginActivity a = Robolectric.buildActivity(NortalioLoginActivity.class, i).setup().get();
        SdkTestSupport.waitUntil("view", () -> a.findViewById(R.id.gb_fb_login) != null);
        a.findViewById(R.id.gb_agree).performClick();
        LoginManager.setSignedInUser("fb123", "fan@example.com");
        a.findViewById(R.id.gb_fb_login).performClick();
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        LoginResult r = (LoginResult) sdk.results(GBCallbackType.LOGIN).get(0);
        System.out.println("SCRATCH " + r + " finishing=" + a.isFinishing() + " saved=" + ShareFileUtil.getSingerSting(a, "user_name") + " next=" + shadowOf(a).getNextStartedActivity());
        assertEquals(0, r.getCode());
        assertEquals(2, r.getLoginType());
        assertTrue(a.isFinishing());
    }
}
