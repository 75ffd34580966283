/*
 * Gives the server a two-second token lifetime so the SDK's refresh timer fires well within
 * waitUntil's ten-second limit. It then checks that each refresh brings a new token the server
 * knows and that the old one is dropped.
 */
package com.nortalio.sdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.SdkTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session token is refreshed on its timer, before it runs out. */
@RunWith(RobolectricTestRunner.class)
public class GBSdkTokenRefreshTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(2);

    @Test
    public void tokenIsRefreshedOnItsTimer() throws Exception {
        sdk.server.addMember("bob@example.com", "secret123");
        sdk.initAgreed();
        GBSdkAPI.getInstance().commonLogin(sdk.game, "bob@example.com", "secret123");
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        final String first = GBHttpHelper.getInstance().token;

        SdkTestSupport.waitUntil("a refreshed token",
                () -> !first.equals(GBHttpHelper.getInstance().token));
        String second = GBHttpHelper.getInstance().token;
        assertTrue(sdk.server.hasSession(second));
        // The first token's session is gone, so a refresh replaces the session instead of adding a
        // second one.
        assertFalse(sdk.server.hasSession(first));

        // And again on the next tick: the session stays alive past the first token's life.
        SdkTestSupport.waitUntil("another refresh",
                () -> !second.equals(GBHttpHelper.getInstance().token));
        assertTrue(sdk.server.hasSession(GBHttpHelper.getInstance().token));
    }
}
