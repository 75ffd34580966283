/*
 * Runs the SDK's init on a fresh install, where it must first pass through the agreement screen,
 * then checks the INIT result and the token and game code the helper keeps. The first init, with
 * no user_agree preference written, starts AgreeActivity and sends no INIT. Clicking the agree
 * button lets init reach the server. A second init then answers at once and starts no screen. The
 * server, the game activity and the collected results all come from the SdkTestSupport rule.
 */
package com.nortalio.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.usersystem.AgreeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Init, with the agreement first on a new install. */
@RunWith(RobolectricTestRunner.class)
public class GBSdkInitTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void newInstallShowsAgreementThenInitAnswersToken() throws Exception {
        // The rule writes no user_agree preference, unlike initAgreed(), so this call has to stop
        // at the agreement instead of answering INIT.
        GBSdkAPI.getInstance().init(sdk.game, SdkTestSupport.CLIENT_ID,
                SdkTestSupport.CLIENT_SECRET, SdkTestSupport.GAME_CODE, "pay-key", 0, true);

        SdkTestSupport.waitUntil("the agreement screen",
                () -> shadowOf(sdk.game).peekNextStartedActivity() != null);
        Intent agree = shadowOf(sdk.game).getNextStartedActivity();
        assertEquals(AgreeActivity.class.getName(), agree.getComponent().getClassName());
        assertTrue(sdk.results(GBCallbackType.INIT).isEmpty());
        // The agreement text was fetched before the screen opened: it contains the game code,
        // which the server puts into its answer.
        assertTrue(GBHttpHelper.getInstance().agreeBook1.contains(SdkTestSupport.GAME_CODE));

        ActivityController<AgreeActivity> screen =
                Robolectric.buildActivity(AgreeActivity.class, agree).setup();
        // Agreeing is what lets the pending init go on; waitUntil then runs the main looper until
        // INIT is delivered.
        screen.get().findViewById(R.id.btn_agree).performClick();
        SdkTestSupport.waitUntil("INIT", () -> !sdk.results(GBCallbackType.INIT).isEmpty());

        InitResult init = (InitResult) sdk.results(GBCallbackType.INIT).get(0);
        assertEquals(0, init.getCode());
        assertTrue(init.getAccessAoken().length() > 0);
        assertEquals(init.getAccessAoken(), GBHttpHelper.getInstance().accessToken);
        assertEquals(SdkTestSupport.GAME_CODE, GBHttpHelper.getInstance().gameCode);
        assertTrue(GBSdkAPI.getInstance().isInit());

        // Agreed once: the next init goes straight to the server.
        GBSdkAPI.getInstance().init(sdk.game, SdkTestSupport.CLIENT_ID,
                SdkTestSupport.CLIENT_SECRET, SdkTestSupport.GAME_CODE, "pay-key", 0, true);
        SdkTestSupport.waitUntil("second INIT",
                () -> sdk.results(GBCallbackType.INIT).size() == 2);
        assertEquals(0, sdk.results(GBCallbackType.INIT).get(1).getCode());
        // getNextStartedActivity above emptied the queue, so null here means the second init
        // started no screen.
        assertNull(shadowOf(sdk.game).peekNextStartedActivity());
    }
}
