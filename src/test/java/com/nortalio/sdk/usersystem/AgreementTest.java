package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the agreement screen, its texts refreshed by "GetAgreebook", decline and agree. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    private final Screens s = new Screens();

    @Before
    public void setUp() throws Exception {
        s.setUp();
    }

    @After
    public void tearDown() throws Exception {
        s.sdk.tearDown();
    }

    @Test
    public void textsArriveWhileOpenThenDeclineAndAgree() throws Exception {
        // The screen is open (with the SDK's own text) when the server's texts come.
        Intent intent = new Intent(s.sdk.game, AgreeActivity.class);
        AgreeActivity screen = Robolectric.buildActivity(AgreeActivity.class, intent).setup().get();
        assertEquals(screen.getString(R.string.agree_book_1_target0), Screens.text(screen, R.id.textView_agree_book_1));
        String book2 = Screens.text(screen, R.id.textView_agree_book_2);
        GBSdkAPI.getInstance().init(s.sdk.game, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET,
                SdkTestSupport.GAME_CODE, "pay-key", 0, true);
        SdkTestSupport.waitUntil("the agreement texts", () -> GBHttpHelper.getInstance().agreeBook2 != null);
        assertEquals(GBHttpHelper.getInstance().agreeBook1, Screens.text(screen, R.id.textView_agree_book_1));
        assertEquals(GBHttpHelper.getInstance().agreeBook2, Screens.text(screen, R.id.textView_agree_book_2));
        assertFalse(book2.equals(GBHttpHelper.getInstance().agreeBook2));

        Screens.tap(screen, R.id.btn_no_agree);
        assertEquals("玩家須同意後才可進行遊戲", Screens.toast());
        assertTrue(screen.isFinishing());
        assertFalse(agreed());
        assertTrue(s.sdk.results.isEmpty());

        // Not agreed, so the SDK shows the agreement again; this time the person agrees.
        screen = Robolectric.buildActivity(AgreeActivity.class, shadowOf(s.sdk.game).getNextStartedActivity()).setup().get();
        Screens.tap(screen, R.id.btn_agree);
        assertTrue(agreed());
        assertTrue(screen.isFinishing());
        SdkTestSupport.waitUntil("INIT", () -> GBHttpHelper.getInstance().isInit);
    }

    private boolean agreed() {
        return s.sdk.game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).getBoolean("user_agree", false);
    }
}
