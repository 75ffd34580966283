/*
 * Drives the floating button that the SDK adds to the game's content view on onResume, along with
 * the older window-based float views. Tests find views by class under android.R.id.content,
 * advance time with PaySupport.wait and send taps and moves as touch events. The button appears
 * only for a logged-in member or guest. What its panel entries do (start an activity or show a
 * toast) depends on the login type and on whether a role has entered the game. FloatingView is a
 * singleton that the rule does not reset, so tearDown removes it.
 */
package com.nortalio.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.customerservice.CustomerActivity;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.SdkTestSupport;
import com.nortalio.sdk.newFloatView.EnFloatingView;
import com.nortalio.sdk.newFloatView.FloatingMagnetView;
import com.nortalio.sdk.newFloatView.FloatingView;
import com.nortalio.sdk.other.NortalioFansActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowManager;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowOpen;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowSmall;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating button, its panel and entries, and the older float windows. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();
    /**
     * The activity's content frame, under which the button and its panel are searched.
     */
    private View content;

    @Before
    public void setUp() throws Exception {
        content = sdk.game.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        FloatingView.get().remove();
    }

    private EnFloatingView showButton() {
        GBSdkAPI.getInstance().onResume(sdk.game);
        // The button is looked for only after wait(0) has run; the search returns null when no
        // button was added.
        PaySupport.wait(0);
        return PaySupport.find(content, EnFloatingView.class);
    }

    @Test
    public void buttonOnResumeOpensPanelWhoseEntriesWork() throws Exception {
        PaySupport.loginMember(sdk);
        EnFloatingView button = showButton();
        assertNotNull(button);
        // 5100 ms of idle time is enough for the untouched button to fade to 0.3 alpha.
        PaySupport.wait(5100);
        assertEquals(0.3f, button.getAlpha(), 0.01f);

        PaySupport.tap(button);
        FloatWindowOpen panel = PaySupport.find(content, FloatWindowOpen.class);
        assertEquals(PaySupport.MAIL, ((TextView) panel.findViewById(R.id.txt_float_user_name)).getText().toString());
        // A member's panel has no third-party pay entry.
        assertNull(panel.findViewById(R.id.lay_float_thirdpay_site));
        // Taps toggle the panel: the second closes it and the third opens it again.
        PaySupport.tap(button);
        assertNull(PaySupport.find(content, FloatWindowOpen.class));
        PaySupport.tap(button);
        panel = PaySupport.find(content, FloatWindowOpen.class);

        panel.findViewById(R.id.lay_float_notice_info).performClick();
        assertEquals("notice", PaySupport.started(sdk.game, NortalioLoginActivity.class).getStringExtra("login_key"));
        // The 600 ms pauses matter, because a click right after another is ignored, as the double
        // click in the guest test shows.
        PaySupport.wait(600);
        panel.findViewById(R.id.lay_float_fans_site).performClick();
        PaySupport.started(sdk.game, NortalioFansActivity.class);
        // Customer service needs a role that has entered the game, so the game is entered before
        // that entry is clicked.
        GBSdkAPI.getInstance().doEnterGame(PaySupport.role("hero", "1001"));
        panel.findViewById(R.id.lay_float_customer_services).performClick();
        PaySupport.started(sdk.game, CustomerActivity.class);
        PaySupport.wait(600);
        panel.findViewById(R.id.lay_float_account_manager).performClick();
        assertEquals("personal_info", PaySupport.started(sdk.game, NortalioLoginActivity.class).getStringExtra("login_key"));

        PaySupport.wait(600);
        // Logging out from the panel answers LOGOUT code 0 and also removes both the button and
        // the panel.
        panel.findViewById(R.id.btn_float_logout).performClick();
        assertEquals(0, sdk.results(GBCallbackType.LOGOUT).get(0).getCode());
        assertNull(PaySupport.find(content, EnFloatingView.class));
        assertNull(PaySupport.find(content, FloatWindowOpen.class));
    }

    @Test
    public void dragGoesBackToNearestSideAndHideRemovesButtonAndPanel() throws Exception {
        PaySupport.loginMember(sdk);
        EnFloatingView button = showButton();
        // The parent's width bounds the area in which the button snaps to a side.
        int width = ((View) button.getParent()).getWidth();
        float start = button.getX();

        drag(button, 150);
        // After a 150 px drag to the right the button is nearer the right side, so it settles at
        // width minus its own width minus MARGIN_EDGE, and the drag must not open the panel.
        assertEquals(width - button.getWidth() - FloatingMagnetView.MARGIN_EDGE, button.getX(), 0.5f);
        assertNull(PaySupport.find(content, FloatWindowOpen.class));
        // Moving back left by width minus 150 leaves it nearer the left side, where it returns to
        // its starting x.
        drag(button, -(width - 150));
        assertEquals(start, button.getX(), 0.5f);

        PaySupport.tap(button);
        PaySupport.find(content, FloatWindowOpen.class).findViewById(R.id.btn_hide_window).performClick();
        // Hiding asks first; the dialog's positive button confirms, and wait(0) then lets the
        // removal finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PaySupport.wait(0);
        assertNull(PaySupport.find(content, EnFloatingView.class));
        assertNull(PaySupport.find(content, FloatWindowOpen.class));
    }

    /** A slow drag (not a tap) by dx, then the slide to the edge. */
    private static void drag(View button, float dx) throws InterruptedException {
        PaySupport.touch(button, MotionEvent.ACTION_DOWN, 100, 200);
        PaySupport.touch(button, MotionEvent.ACTION_MOVE, 100 + dx, 200);
        // The real sleep stretches the gesture so it counts as a drag and not a tap; wait(200)
        // then advances the looper by the same amount.
        Thread.sleep(200);
        PaySupport.wait(200);
        PaySupport.touch(button, MotionEvent.ACTION_UP, 100 + dx, 200);
        PaySupport.wait(500);
    }

    @Test
    public void noButtonWithoutLoginAndGuestGetsGuestEntries() throws Exception {
        sdk.initAgreed();
        // Init alone shows no button, since no one has logged in.
        assertNull(showButton());

        // touristInRequest logs in a guest directly through the helper.
        GBHttpHelper.getInstance().touristInRequest(sdk.game);
        SdkTestSupport.waitUntil("LOGIN", () -> !sdk.results(GBCallbackType.LOGIN).isEmpty());
        PaySupport.tap(showButton());
        FloatWindowOpen panel = PaySupport.find(content, FloatWindowOpen.class);
        // A guest's panel shows the bind-account label in place of a member's name.
        assertEquals("綁定帳號", ((TextView) panel.findViewById(R.id.accBindText)).getText().toString());

        panel.findViewById(R.id.lay_float_customer_services).performClick();
        // Customer service turns a guest away twice: first because no role has entered the game,
        // then, once one has, because the account is not bound.
        assertEquals("尚未進入遊戲", ShadowToast.getTextOfLatestToast());
        GBSdkAPI.getInstance().doEnterGame(PaySupport.role("hero", "1001"));
        panel.findViewById(R.id.lay_float_customer_services).performClick();
        assertEquals("請先綁定帳號", ShadowToast.getTextOfLatestToast());

        // Earlier starts are cleared so the checks below see only what the two clicks start.
        PaySupport.drainStarted(sdk.game);
        panel.findViewById(R.id.lay_float_account_manager).performClick();
        panel.findViewById(R.id.lay_float_account_manager).performClick();
        assertEquals("account_manager", PaySupport.started(sdk.game, NortalioLoginActivity.class).getStringExtra("login_key"));
        // The two quick clicks started only one activity; the second click was ignored.
        assertNull(shadowOf(sdk.game).getNextStartedActivity());
    }

    @Test
    public void olderFloatWindowsShowOpenAndHide() throws Exception {
        // The window-based views need overlay permission, which is granted here through
        // Robolectric.
        ShadowSettings.setCanDrawOverlays(true);
        GBSdkAPI api = GBSdkAPI.getInstance();
        api.onResume(sdk.game);
        api.showFloatView2(sdk.game);
        assertTrue(FloatWindowManager.isWindowShowing());
        // These views are added to the WindowManager, not the content view, so the small icon is
        // found among the views the shadow holds.
        ShadowWindowManagerImpl windows = Shadow.extract(sdk.game.getSystemService(Context.WINDOW_SERVICE));
        View small = null;
        for (View v : windows.getViews()) {
            if (v instanceof FloatWindowSmall) {
                small = v;
            }
        }
        PaySupport.tap(small);
        assertTrue(FloatWindowManager.isOpenShow());
        PaySupport.tap(small);
        PaySupport.wait(5100);   // closed, then docked at the edge
        assertEquals("the icon keeps its height", 100, ((WindowManager.LayoutParams) small.getLayoutParams()).y);

        api.hideFloatView(sdk.game);
        assertFalse(FloatWindowManager.isWindowShowing());
    }
}
