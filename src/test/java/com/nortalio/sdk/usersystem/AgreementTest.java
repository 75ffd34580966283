/*
 * Drives the agreement screen under Robolectric. The screen opens before the SDK is initialised,
 * so it first shows its bundled resource text; init then fetches the server's texts, and the open
 * screen must swap them in. Declining finishes the screen with a toast, leaves user_agree false
 * and delivers no SDK result, after which the SDK starts the screen again. Agreeing sets
 * user_agree in the GBDemo preferences and lets init complete.
 */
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

import org.junit.Test;
import org.robolectric.Robolectric;

/** The agreement screen, its texts refreshed by "GetAgreebook", decline and agree. */
public class AgreementTest extends Screens {

    @Test
    public void textsArriveWhileOpenThenDeclineAndAgree() throws Exception {
        // The screen is open (with the SDK's own text) when the server's texts come.
        Intent intent = new Intent(sdk.game, AgreeActivity.class);
        AgreeActivity screen = Robolectric.buildActivity(AgreeActivity.class, intent).setup().get();
        // Before init, the first text view holds the resource string, and book2 keeps the second
        // view's starting text to compare with later.
        assertEquals(screen.getString(R.string.agree_book_1_target0), text(screen, R.id.textView_agree_book_1));
        String book2 = text(screen, R.id.textView_agree_book_2);
        // Init runs only after the screen is built, so the fetched texts must reach a screen that
        // is already open rather than be read when it is created.
        GBSdkAPI.getInstance().init(sdk.game, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET,
                SdkTestSupport.GAME_CODE, "pay-key", 0, true);
        // A non-null agreeBook2 is the sign that the texts arrived; the view checks follow
        // directly after it.
        SdkTestSupport.waitUntil("the agreement texts", () -> GBHttpHelper.getInstance().agreeBook2 != null);
        assertEquals(GBHttpHelper.getInstance().agreeBook1, text(screen, R.id.textView_agree_book_1));
        assertEquals(GBHttpHelper.getInstance().agreeBook2, text(screen, R.id.textView_agree_book_2));
        // If the server text equalled the bundled one, the two checks above would pass without any
        // refresh; this check rules that out.
        assertFalse(book2.equals(GBHttpHelper.getInstance().agreeBook2));

        // Declining must not report anything to the game, so sdk.results stays empty.
        tap(screen, R.id.btn_no_agree);
        assertEquals("玩家須同意後才可進行遊戲", toast());
        assertTrue(screen.isFinishing());
        assertFalse(agreed());
        assertTrue(sdk.results.isEmpty());

        // Not agreed, so the SDK shows the agreement again; this time the person agrees.
        screen = Robolectric.buildActivity(AgreeActivity.class, shadowOf(sdk.game).getNextStartedActivity()).setup().get();
        // This screen was built from the intent the SDK started on the game activity after the
        // decline.
        tap(screen, R.id.btn_agree);
        assertTrue(agreed());
        assertTrue(screen.isFinishing());
        // Init completes after the agreement is accepted, so the test waits for isInit instead of
        // checking it at once.
        SdkTestSupport.waitUntil("INIT", () -> GBHttpHelper.getInstance().isInit);
    }

    /**
     * Reads the flag the screen stores; false is the default when the key was never written.
     */
    private boolean agreed() {
        return sdk.game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).getBoolean("user_agree", false);
    }
}
