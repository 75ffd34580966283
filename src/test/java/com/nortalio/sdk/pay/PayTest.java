/*
 * Drives GBSdkAPI.pay against the test server and a billing stub whose static paid flag the test
 * sets by reflection. In Google mode a pay call fetches an order id and starts
 * NortalioPayActivity, which the test then builds. Its run through the stubbed store and the
 * server verification ends in a PAY result, with the store's order id kept on the PayResult
 * singleton and an error dialog shown only when verification fails. Other tests check the refusals
 * that come before any screen opens, and the third-pay web page built from the entered role in the
 * other mode. tearDown resets the paid flag and removes the shared floating view.
 */
package com.nortalio.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.newFloatView.EnFloatingView;
import com.nortalio.sdk.newFloatView.FloatingView;
import com.nortalio.sdk.other.NortalioThirdPayActivity;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowOpen;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Pay in Google mode (order id, the store, verification, PAY result) and in the other mode. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @After
    public void tearDown() throws Exception {
        // The paid flag is static in the billing stub, so without this reset a later test would
        // find its purchase already paid.
        PaySupport.setPaid(false);
        // FloatingView.get() returns a shared instance, so it is removed to keep the panel from
        // one test off the next game activity.
        FloatingView.get().remove();
    }

    /** Pays through the SDK and opens the pay screen it starts; returns that screen. */
    private NortalioPayActivity payScreen(Bundle bundle) throws Exception {
        // pay requests the order id before starting the screen, and started waits for that intent
        // while passing over any others.
        GBSdkAPI.getInstance().pay(bundle);
        Intent intent = PaySupport.started(sdk.game, NortalioPayActivity.class);
        // The order id the SDK passes on begins with the game code.
        assertTrue(intent.getStringExtra("nortalio_orderId").startsWith(SdkTestSupport.GAME_CODE));
        return Robolectric.buildActivity(NortalioPayActivity.class, intent).setup().get();
    }

    /**
     * Waits until at least one PAY result exists and returns the first.
     */
    private Result payResult() throws Exception {
        SdkTestSupport.waitUntil("PAY", () -> !sdk.results(GBCallbackType.PAY).isEmpty());
        return sdk.results(GBCallbackType.PAY).get(0);
    }

    @Test
    public void paidPurchaseIsVerifiedAndAnswersPay0() throws Exception {
        PaySupport.loginMember(sdk);
        // With paid set, the billing stub reports the purchase as completed.
        PaySupport.setPaid(true);
        // HMSDKInstance's form: debug_mode as a String
        Bundle bundle = PaySupport.payBundle("bwu_60_gold");
        // The key is overwritten with a String, so the SDK has to accept debug_mode as either a
        // boolean or a String.
        bundle.putString("debug_mode", "true");

        NortalioPayActivity screen = payScreen(bundle);

        assertEquals(0, payResult().getCode());
        // The store's order id is stored on the PayResult singleton only after a purchase has gone
        // through.
        assertTrue(PayResult.getInStance().getGoogleOrderId().startsWith("GPA."));
        assertTrue(screen.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unpaidPurchaseAnswersPayFailureWithoutErrorDialog() throws Exception {
        PaySupport.loginMember(sdk);

        NortalioPayActivity screen = payScreen(PaySupport.payBundle("bwu_60_gold"));

        assertNotEquals(0, payResult().getCode());
        // Without a purchase no store order id is kept, and the failure still finishes the screen
        // without a dialog.
        assertNull(PayResult.getInStance().getGoogleOrderId());
        assertTrue(screen.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void purchaseTheServerCannotVerifyShowsErrorDialogThatCopies() throws Exception {
        PaySupport.loginMember(sdk);
        PaySupport.setPaid(true);
        GBSdkAPI.getInstance().pay(PaySupport.payBundle("bwu_60_gold"));
        Intent intent = PaySupport.started(sdk.game, NortalioPayActivity.class);
        // The server is stopped after the order id has been issued but before the screen runs, so
        // the store purchase succeeds and only the verification fails.
        sdk.server.stop();

        Robolectric.buildActivity(NortalioPayActivity.class, intent).setup();

        // Code 2 is the PAY result for a purchase the server could not verify.
        assertEquals(2, payResult().getCode());
        SdkTestSupport.waitUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String google = PayResult.getInStance().getGoogleOrderId();
        // The negative button copies both order ids to the clipboard and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ClipboardManager clipboard = (ClipboardManager) sdk.game.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains(intent.getStringExtra("nortalio_orderId")));
        assertTrue(copied.contains(google));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void payIsRefusedBeforeInitWithoutLoginAndOnDoubleTap() throws Exception {
        GBSdkAPI api = GBSdkAPI.getInstance();
        api.onResume(sdk.game);
        // Before init, the call is refused with a toast.
        api.pay(PaySupport.payBundle("bwu_60_gold"));
        assertEquals("尚未初始化", ShadowToast.getTextOfLatestToast());

        sdk.initAgreed();
        // Without a member the first call is refused, and the immediate repeat is refused as a
        // double tap, so the double-tap check comes before the login check.
        api.pay(PaySupport.payBundle("bwu_60_gold"));
        assertEquals("請先登入會員", ShadowToast.getTextOfLatestToast());
        api.pay(PaySupport.payBundle("bwu_60_gold"));
        assertEquals("請勿連續點擊", ShadowToast.getTextOfLatestToast());
        // None of the refused calls produces a PAY result.
        assertTrue(sdk.results(GBCallbackType.PAY).isEmpty());
    }

    @Test
    public void orderIdRefusedGivesToastAndPayFailure() throws Exception {
        PaySupport.loginMember(sdk);
        // An empty sku gets the order-id request refused, and the SDK answers PAY 1104 with a
        // toast.
        GBSdkAPI.getInstance().pay(PaySupport.payBundle(""));

        assertEquals(1104, payResult().getCode());
        assertEquals("取得訂單編號失敗", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherModeOpensThirdPayPageForTheRole() throws Exception {
        // The agreement flag is written by hand so that init can be called here with this test's
        // own arguments.
        sdk.game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit()
                .putBoolean("user_agree", true).commit();
        GBSdkAPI api = GBSdkAPI.getInstance();
        api.init(sdk.game, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET,
                SdkTestSupport.GAME_CODE, "pay-key", 0, false);
        SdkTestSupport.waitUntil("INIT", () -> !sdk.results(GBCallbackType.INIT).isEmpty());
        sdk.server.addMember(PaySupport.MAIL, "secret123");
        api.commonLogin(sdk.game, PaySupport.MAIL, "secret123");
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        PaySupport.drainStarted(sdk.game);

        api.pay(PaySupport.payBundle("bwu_60_gold"));
        // Without an entered role, pay is refused and no activity is started.
        assertEquals("尚未進入遊戲", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sdk.game).getNextStartedActivity());

        api.doEnterGame(PaySupport.role("hero", "1001"));
        // Running the clock 600 ms keeps the next pay from being taken as a double tap.
        PaySupport.wait(600);
        api.pay(PaySupport.payBundle("bwu_60_gold"));
        Intent intent = PaySupport.started(sdk.game, NortalioThirdPayActivity.class);
        NortalioThirdPayActivity page = Robolectric.buildActivity(NortalioThirdPayActivity.class, intent).setup().get();
        // The third-pay URL carries the game code, along with the entered role's name and server
        // id.
        Uri url = Uri.parse(shadowOf((WebView) page.findViewById(R.id.nortalio_webview)).getLastLoadedUrl());
        assertEquals("/page/third_pay", url.getPath());
        assertEquals(SdkTestSupport.GAME_CODE, url.getQueryParameter("game_code"));
        assertEquals("hero", url.getQueryParameter("role_name"));
        assertEquals("1001", url.getQueryParameter("server_id"));
        page.findViewById(R.id.nortalio_close).performClick();
        assertTrue(page.isFinishing());

        // the panel's entry outside Google mode
        api.onResume(sdk.game);
        // The clock is run after onResume so the floating view is in the layout before the tap
        // looks for it.
        PaySupport.wait(600);
        // A tap on the floating view opens the panel, which is then found under the content view.
        PaySupport.tap(PaySupport.find(sdk.game.findViewById(android.R.id.content), EnFloatingView.class));
        FloatWindowOpen panel = PaySupport.find(sdk.game.findViewById(android.R.id.content), FloatWindowOpen.class);
        panel.findViewById(R.id.lay_float_thirdpay_site).performClick();
        // The panel's third-pay entry starts the same activity, and started waits for that intent.
        PaySupport.started(sdk.game, NortalioThirdPayActivity.class);
    }
}
