/*
 * Covers the personal info screen that GBSdkAPI.getPersonalInfo opens. A logged-in member sees
 * their uid and mail, asks for a phone code in one dialog and enters it in the next, first wrongly
 * and then correctly. The code is read back from the test server's record for the member's uid.
 * Without a login, the screen shows the failure page, which closes.
 */
package com.nortalio.sdk.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The member's data, binding a phone with the code sent, and the failure page. */
public class PersonalInfoTest extends Screens {

    /**
     * The member id from the test server, used both to check the screen and to fetch the sent
     * code.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        sdk.initAgreed();
        uid = sdk.server.addMember("gus@example.com", "guspass1");
    }

    @Test
    public void memberBindsAPhone() throws Exception {
        GBSdkAPI.getInstance().commonLogin(sdk.game, "gus@example.com", "guspass1");
        login(1);
        // Takes the welcome screen's intent off the queue so that opened() picks up the info
        // screen.
        shadowOf(sdk.game).getNextStartedActivity(); // the welcome
        GBSdkAPI.getInstance().getPersonalInfo();
        // getPersonalInfo starts the screen from the game activity, so it is opened from there.
        NortalioLoginActivity screen = opened(sdk.game);
        assertTrue(text(screen, R.id.nortalio_info_uid).endsWith(uid));
        assertTrue(text(screen, R.id.nortalio_info_email).endsWith("gus@example.com"));

        String code = askCode(screen, "912345678");
        // Picks a code that differs from the real one: 222222 if the real one was 111111, else
        // 111111.
        enterCode(code.equals("111111") ? "222222" : "111111");
        waitToast("驗證碼錯誤");
        // A wrong code keeps the screen open so the person can try again.
        assertFalse(screen.isFinishing());

        // A new code is asked for, so the second entry uses whatever the server recorded last.
        code = askCode(screen, "912345678");
        enterCode(code);
        waitToast("手機綁定成功");
        assertTrue(screen.isFinishing());

        // bound: the number is shown and there is nothing more to bind
        GBSdkAPI.getInstance().getPersonalInfo();
        screen = opened(sdk.game);
        assertTrue(text(screen, R.id.nortalio_info_mobile).endsWith("912345678"));
        // Once a phone is bound, the bind entry is gone or hidden.
        assertFalse(shows(screen, R.id.nortalio_bind_phone));
    }

    @Test
    public void withoutALoginTheFailurePageShows() throws Exception {
        GBSdkAPI.getInstance().getPersonalInfo();
        NortalioLoginActivity screen = opened(sdk.game);
        // The absence of the uid field marks the failure page rather than the data page.
        assertFalse(shows(screen, R.id.nortalio_info_uid));
        tap(screen, R.id.nortalio_close);
        assertTrue(screen.isFinishing());
    }

    /** Bind phone: Hong Kong (852) and the number; returns the code the server texted. */
    private String askCode(NortalioLoginActivity screen, String phone) throws Exception {
        // The bind entry opens the phone dialog, which becomes the latest dialog.
        tap(screen, R.id.nortalio_bind_phone);
        Dialog bind = ShadowDialog.getLatestDialog();
        ((Spinner) bind.findViewById(R.id.gb_dialog_country_code)).setSelection(2);
        ((EditText) bind.findViewById(R.id.gb_dialog_phone)).setText(phone);
        bind.findViewById(R.id.gb_dialog_ok).performClick();
        // The code dialog is recognised as a latest dialog different from the bind one; the wait
        // covers the server request.
        SdkTestSupport.waitUntil("the code dialog", () -> ShadowDialog.getLatestDialog() != bind);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Read only after the code dialog appears, by which point the server has recorded the code
        // for uid.
        return sdk.server.sentPhoneCode(uid);
    }

    private static void enterCode(String code) {
        // Relies on the code dialog being the latest dialog, as askCode left it.
        Dialog verify = ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.gb_vertify_code)).setText(code);
        verify.findViewById(R.id.gb_dialog_ok).performClick();
    }
}
