/*
 * Exercises GBSdkAPI calls that open dialogs, screens or web pages on the rule's game activity:
 * the exit dialog, the permission explanation, the version toast, the Facebook id screen, and the
 * notice, fans, customer-service and Play pages. setUp resumes the API on that activity and gives
 * the package a signature before each test. tearDown clears the LoginManager user so the next test
 * starts signed out. Robolectric only records an activity the SDK starts, so each one is found
 * with PaySupport.started and then built here. Results are read from sdk.results for each callback
 * type, and those lists grow across calls within one test.
 */
package com.nortalio.sdk.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.FBIDResult;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.customerservice.CustomerActivity;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.other.GBGooglePlay;
import com.nortalio.sdk.other.NortalioFBID;
import com.nortalio.sdk.other.NortalioFansActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.ResourceUtil;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web pages; exit dialog, permission request, SDK version, Facebook id. */
@RunWith(RobolectricTestRunner.class)
public class PagesAndCallsTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();
    private GBSdkAPI api;

    @Before
    public void setUp() throws Exception {
        // The API is a singleton, and onResume is called before any step so it sees the rule's
        // game activity as the resumed one.
        api = GBSdkAPI.getInstance();
        api.onResume(sdk.game);
        // signed as an installed app is (the login screen reads the signature)
        Context app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo returns the live record, so assigning its signatures array
        // changes what later package lookups report without reinstalling the package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
    }

    @After
    public void tearDown() throws Exception {
        // Both the stubbed signed-in user and any session are cleared, so the user set in
        // facebookIdThroughSignInThenKnownAtOnce cannot carry into another test.
        LoginManager.setSignedInUser(null, null);
        LoginManager.getInstance().logOut();
    }

    /** Stands in for the system ending the process: System.exit is refused and recorded. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Null until checkExit runs, then the status that System.exit was called with.
         */
        Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing here keeps System.exit from ending the test JVM, and the exception unwinds
            // out of the dialog's click handler into the test.
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check passes, so installing this manager changes only the exit
         * check.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void exitDialogCancelStaysConfirmEndsTheApp() {
        api.showExitDialog(sdk.game);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否退出遊戲？", ((TextView) dialog.findViewById(R.id.gb_dialog_msg)).getText().toString());
        // Cancel must dismiss the dialog and leave the game activity running.
        dialog.findViewById(R.id.gb_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(sdk.game.isFinishing());

        // A fresh dialog is shown for the confirm path, and getLatestDialog below returns it
        // rather than the dismissed one.
        api.showExitDialog(sdk.game);
        ExitTrap trap = new ExitTrap();
        // The trap is installed only around the confirming click and removed in finally, so a
        // failed assertion cannot leave System.exit blocked for later tests.
        System.setSecurityManager(trap);
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.gb_dialog_ok).performClick();
            fail("the app did not end");
        } catch (SecurityException expected) {
            assertEquals(Integer.valueOf(0), trap.status);
        } finally {
            System.setSecurityManager(null);
        }
        // The refused exit throws out of the click handler, so for this to hold, finish must have
        // run before System.exit was called.
        assertTrue(sdk.game.isFinishing());
    }

    @Test
    public void permissionExplainedOnceThenRequestedThenGranted() {
        String[] camera = {Manifest.permission.CAMERA};
        // The permission is not granted yet, so the first call shows the given explanation text
        // instead of requesting at once.
        api.appleSelfPermission(sdk.game, camera, "拍照需要相機");
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals("拍照需要相機", ((TextView) explanation.findViewById(R.id.gb_dialog_msg)).getText().toString());
        explanation.findViewById(R.id.gb_dialog_ok).performClick();
        // Confirming sends the system request for exactly the given array, and no PERMISSION
        // result comes while the grant is still unknown.
        assertArrayEquals(camera, shadowOf(sdk.game).getLastRequestedPermission().requestedPermissions);
        assertTrue(sdk.results(GBCallbackType.PERMISSION).isEmpty());

        // Granting through the application shadow makes the second call take the already-granted
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        api.appleSelfPermission(sdk.game, camera, "拍照需要相機");
        // The latest dialog is still the first one, so no second explanation appears, and the
        // PERMISSION result with code 0 is delivered directly.
        assertEquals(explanation, ShadowDialog.getLatestDialog());
        assertEquals(0, sdk.results(GBCallbackType.PERMISSION).get(0).getCode());
    }

    @Test
    public void sdkVersionIsShown() {
        api.getSDKVersion(sdk.game);
        // The expected toast comes from the SDK's own version string resource, so the check
        // follows that resource rather than a fixed value.
        assertEquals(sdk.game.getString(R.string.nortalio_sdk_version), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the screen getFbID starts and waits for its FBID result. */
    private FBIDResult fbId(int count) throws Exception {
        // count is the size the FBID list must reach: results pile up over a test, so the n-th
        // call waits for n entries and returns the last.
        api.getFbID(sdk.game);
        Intent intent = PaySupport.started(sdk.game, NortalioFBID.class);
        Activity screen = Robolectric.buildActivity(NortalioFBID.class, intent).setup().get();
        SdkTestSupport.waitUntil("FBID", () -> sdk.results(GBCallbackType.FBID).size() == count);
        // The FBID screen finishes itself once it has answered.
        assertTrue(screen.isFinishing());
        return (FBIDResult) sdk.results(GBCallbackType.FBID).get(count - 1);
    }

    @Test
    public void facebookIdThroughSignInThenKnownAtOnce() throws Exception {
        assertEquals(1, fbId(1).getCode());  // nobody signs in: cancelled

        // With a stubbed signed-in user, the screen answers code 0 and that user's id.
        LoginManager.setSignedInUser("fb-42", "ann@example.com");
        FBIDResult signedIn = fbId(2);
        assertEquals(0, signedIn.getCode());
        assertEquals("fb-42", signedIn.getFacebookID());

        // The stub user is removed, yet the id still comes back with code 0, so the SDK keeps the
        // id from the earlier sign-in.
        LoginManager.setSignedInUser(null, null);
        FBIDResult known = fbId(3);
        assertEquals(0, known.getCode());
        assertEquals("fb-42", known.getFacebookID());
    }

    /**
     * wait(0) runs the main looper's due tasks so the page's load has happened, and then the URL
     * the WebView shadow last received is read; the view id is resolved by name.
     */
    private static String loaded(Activity page) {
        PaySupport.wait(0);
        return shadowOf((WebView) page.findViewById(ResourceUtil.getId(page, "nortalio_webview"))).getLastLoadedUrl();
    }

    /**
     * Each page must finish on its close button, and every page below is built anew.
     */
    private static void close(Activity page) {
        page.findViewById(ResourceUtil.getId(page, "nortalio_close")).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pagesLoadTheirAddressesAndClose() throws Exception {
        // The expected URLs are the fields GBHttpHelper holds, so each check confirms that the
        // page loaded the address the helper built, and each page lies under its own path.
        PaySupport.loginMember(sdk);
        GBHttpHelper helper = GBHttpHelper.getInstance();

        GBSdkAPI.getInstance().readNotice();
        // readNotice starts the login activity, which shows the notice page here.
        Intent notice = PaySupport.started(sdk.game, NortalioLoginActivity.class);
        Activity page = Robolectric.buildActivity(NortalioLoginActivity.class, notice).setup().get();
        assertEquals(helper.noticeUrl, loaded(page));
        assertTrue(helper.noticeUrl.contains("/page/notice"));
        close(page);

        page = Robolectric.buildActivity(NortalioFansActivity.class).setup().get();
        assertEquals(helper.fansUlr, loaded(page));
        assertTrue(helper.fansUlr.contains("/page/fans"));
        close(page);

        // doEnterGame records the role, and the customer-service URL carries its name as role_name
        // next to the member's mail as user_name.
        GBSdkAPI.getInstance().doEnterGame(PaySupport.role("hero", "1001"));
        page = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Uri customer = Uri.parse(loaded(page));
        assertEquals("/page/customer_service", customer.getPath());
        assertEquals(PaySupport.MAIL, customer.getQueryParameter("user_name"));
        assertEquals("hero", customer.getQueryParameter("role_name"));
        close(page);

        // The Play page loads whatever url extra it is given, so the test supplies its own
        // address.
        Intent play = new Intent(sdk.game, GBGooglePlay.class).putExtra("url", "https://play.example/app");
        page = Robolectric.buildActivity(GBGooglePlay.class, play).setup().get();
        assertEquals("https://play.example/app",
                shadowOf((WebView) page.findViewById(R.id.gb_play_webview)).getLastLoadedUrl());
    }
}
