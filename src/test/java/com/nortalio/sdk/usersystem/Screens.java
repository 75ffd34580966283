package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.SdkTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Base of the account screens' tests: a person at the SDK's screens opens what the SDK starts,
 * types, taps and waits for the answers of the account server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    /** The account server with the test game, and an app signed as an installed one is. */
    @Before
    public void setUpScreens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        LoginManager.setSignedInUser(null, null);
        LoginManager.getInstance().logOut();
        // the double-tap guard's last tap is static: it outlives a test, whose clock starts anew
        Field last = BaseFragment.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1000);
    }

    /** The screen the activity started last, started as Android would from the manifest. */
    NortalioLoginActivity opened(final Activity from) throws InterruptedException {
        SdkTestSupport.waitUntil("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(NortalioLoginActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    NortalioLoginActivity open(Intent intent) {
        NortalioLoginActivity screen = Robolectric.buildActivity(NortalioLoginActivity.class, intent).setup().get();
        idle(0);
        return screen;
    }

    NortalioLoginActivity open(String loginKey) {
        return open(new Intent(sdk.game, NortalioLoginActivity.class).putExtra("login_key", loginKey));
    }

    /** The login screen as the game opens it (GBSdkAPI.login). */
    NortalioLoginActivity loginScreen() throws InterruptedException {
        GBSdkAPI.getInstance().login();
        return opened(sdk.game);
    }

    /** A person's tap: a moment after the last one, then the screen settles; toasts from here on. */
    static void tap(Activity screen, int id) {
        idle(600);
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        idle(0);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity screen, int id) {
        View v = screen.findViewById(id);
        return v != null && v.isShown();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, ms)));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    List<Result> logins() {
        return sdk.results(GBCallbackType.LOGIN);
    }

    /** Waits for the n-th LOGIN result (1-based). */
    LoginResult login(final int n) throws InterruptedException {
        SdkTestSupport.waitUntil("LOGIN " + n, () -> logins().size() >= n);
        return (LoginResult) logins().get(n - 1);
    }

    /** Waits for a toast with this text. */
    static void waitToast(final String text) throws InterruptedException {
        SdkTestSupport.waitUntil("toast " + text, () -> text.equals(toast()));
    }
}
