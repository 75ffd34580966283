package com.nortalio.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** GBHttpHelper's rules and error paths against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GBHttpHelperTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void initFailsOnWrongSecretOrNoServer() throws Exception {
        GBHttpHelper helper = GBHttpHelper.getInstance();
        sdk.game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit()
                .putBoolean("user_agree", true).commit();
        GBSdkAPI.getInstance().init(sdk.game, SdkTestSupport.CLIENT_ID, "wrong", "KWU", "", 0, true);
        SdkTestSupport.waitUntil("INIT", () -> !sdk.results(GBCallbackType.INIT).isEmpty());
        assertEquals(1002, sdk.results(GBCallbackType.INIT).get(0).getCode());
        assertFalse(helper.isInit);
        assertNull(helper.accessToken);
        assertFalse(GBSdkAPI.getInstance().isInit());
        // The game code is kept, so login() offers to retry init instead of "not initialised".
        assertEquals("KWU", helper.gameCode);

        sdk.server.stop();
        sdk.server = null;
        GBSdkAPI.getInstance().init(sdk.game, SdkTestSupport.CLIENT_ID,
                SdkTestSupport.CLIENT_SECRET, "KWU", "", 0, true);
        SdkTestSupport.waitUntil("INIT", () -> sdk.results(GBCallbackType.INIT).size() == 2);
        assertEquals(2, sdk.results(GBCallbackType.INIT).get(1).getCode());
        assertFalse(helper.isInit);
    }

    @Test
    public void refusedLoginShowsServerMessageAndKeepsNothing() throws Exception {
        sdk.server.addMember("ann@example.com", "secret123");
        sdk.initAgreed();
        GBHttpHelper helper = GBHttpHelper.getInstance();

        helper.commonLoginRequest(sdk.game, "ann@example.com", "wrong123");
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        assertEquals(1102, sdk.results(GBCallbackType.LOGIN).get(0).getCode());
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());

        helper.commonLoginRequest(sdk.game, "nobody@example.com", "secret123");
        SdkTestSupport.waitUntil("LOGIN", () -> sdk.results(GBCallbackType.LOGIN).size() == 2);
        assertEquals(1101, sdk.results(GBCallbackType.LOGIN).get(1).getCode());

        assertFalse(helper.isLogin);
        assertEquals("", ShareFileUtil.getSingerSting(sdk.game, "user_name"));
        assertNull(shadowOf(sdk.game).peekNextStartedActivity());
    }

    @Test
    public void guestLoginSavesTouristAndCountsFirstLoginOnce() throws Exception {
        sdk.initAgreed();
        GBHttpHelper helper = GBHttpHelper.getInstance();
        int newGuests = trackedEvents("af_first_user_type_guest");

        helper.touristInRequest(sdk.game);
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        LoginResult first = (LoginResult) sdk.results(GBCallbackType.LOGIN).get(0);
        assertEquals(0, first.getCode());
        assertEquals(4, first.getLoginType());
        assertEquals("is_tourist_login", ShareFileUtil.getSingerSting(sdk.game, "pwd"));
        assertEquals(first.getUserName(), ShareFileUtil.getSingerSting(sdk.game, "user_name"));
        Intent welcome = shadowOf(sdk.game).getNextStartedActivity();
        assertEquals(NortalioLoginActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("welcome", welcome.getStringExtra("login_key"));
        assertEquals(first.getUserName(), welcome.getStringExtra("user_name"));

        // The same device logs in to the same guest; only the first login is a new user.
        helper.touristInRequest(sdk.game);
        SdkTestSupport.waitUntil("LOGIN", () -> sdk.results(GBCallbackType.LOGIN).size() == 2);
        assertEquals(first.getUserId(),
                ((LoginResult) sdk.results(GBCallbackType.LOGIN).get(1)).getUserId());
        assertEquals(newGuests + 1, trackedEvents("af_first_user_type_guest"));
    }

    @Test
    public void badTokenIsRefused() throws Exception {
        sdk.server.addMember("ann@example.com", "secret123");
        sdk.initAgreed();
        GBHttpHelper helper = GBHttpHelper.getInstance();
        final List<Result> answers = new ArrayList<Result>();
        IGBCallback callback = new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                answers.add(result);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };

        // Not logged in: nothing is sent.
        helper.refreshTokenRequest(callback);
        assertEquals(1, answers.get(0).getCode());

        helper.commonLoginRequest(sdk.game, "ann@example.com", "secret123");
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        shadowOf(sdk.game).getNextStartedActivity(); // the welcome screen
        helper.token = "forged";
        helper.refreshTokenRequest(callback);
        SdkTestSupport.waitUntil("refresh answer", () -> answers.size() == 2);
        assertEquals(1201, answers.get(1).getCode());
        assertEquals("forged", helper.token);

        helper.PersonalInfoRequest(sdk.game);
        SdkTestSupport.waitUntil("a screen", () -> shadowOf(sdk.game).peekNextStartedActivity() != null);
        assertEquals("personal_info_fail",
                shadowOf(sdk.game).getNextStartedActivity().getStringExtra("login_key"));
    }

    private static int trackedEvents(String name) {
        int n = 0;
        for (AppsFlyerLib.Event e : AppsFlyerLib.getInstance().getTrackedEvents()) {
            if (e.name.equals(name)) {
                n++;
            }
        }
        return n;
    }
}
