/*
 * Logs a member in against the rule's server, then logs out and checks that logout answers LOGOUT
 * code 0 and clears both the login state and the stored name and password. The LOGOUT result is
 * read right after logout() with no wait, so it must be delivered before that call returns.
 */
package com.nortalio.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout. */
@RunWith(RobolectricTestRunner.class)
public class GBSdkLogoutTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void logoutAnswersLogoutAndForgetsTheUser() throws Exception {
        String uid = sdk.server.addMember("ann@example.com", "secret123");
        sdk.initAgreed();
        GBSdkAPI.getInstance().commonLogin(sdk.game, "ann@example.com", "secret123");
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        assertEquals(uid, ((LoginResult) sdk.results(GBCallbackType.LOGIN).get(0)).getUserId());
        assertTrue(GBSdkAPI.getInstance().isLogin());
        // The stored user name shows that login saved the credentials, which gives meaning to the
        // empty values checked after logout.
        assertEquals("ann@example.com", ShareFileUtil.getSingerSting(sdk.game, "user_name"));

        GBSdkAPI.getInstance().logout();

        assertEquals(1, sdk.results(GBCallbackType.LOGOUT).size());
        assertEquals(0, sdk.results(GBCallbackType.LOGOUT).get(0).getCode());
        assertFalse(GBSdkAPI.getInstance().isLogin());
        // Cleared keys read back as the empty string, not null.
        assertEquals("", ShareFileUtil.getSingerSting(sdk.game, "user_name"));
        assertEquals("", ShareFileUtil.getSingerSting(sdk.game, "pwd"));
    }
}
