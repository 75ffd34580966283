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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 19: the member's data, binding a phone with the code sent, and the failure page. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    private final Screens s = new Screens();
    private String uid;

    @Before
    public void setUp() throws Exception {
        s.setUp();
        s.sdk.initAgreed();
        uid = s.sdk.server.addMember("gus@example.com", "guspass1");
    }

    @After
    public void tearDown() throws Exception {
        s.sdk.tearDown();
    }

    @Test
    public void memberBindsAPhone() throws Exception {
        GBSdkAPI.getInstance().commonLogin(s.sdk.game, "gus@example.com", "guspass1");
        s.login(1);
        shadowOf(s.sdk.game).getNextStartedActivity(); // the welcome
        GBSdkAPI.getInstance().getPersonalInfo();
        NortalioLoginActivity screen = s.opened(s.sdk.game);
        assertTrue(Screens.text(screen, R.id.nortalio_info_uid).endsWith(uid));
        assertTrue(Screens.text(screen, R.id.nortalio_info_email).endsWith("gus@example.com"));

        String code = askCode(screen, "912345678");
        enterCode(code.equals("111111") ? "222222" : "111111");
        Screens.waitToast("驗證碼錯誤");
        assertFalse(screen.isFinishing());

        code = askCode(screen, "912345678");
        enterCode(code);
        Screens.waitToast("手機綁定成功");
        assertTrue(screen.isFinishing());

        // bound: the number is shown and there is nothing more to bind
        GBSdkAPI.getInstance().getPersonalInfo();
        screen = s.opened(s.sdk.game);
        assertTrue(Screens.text(screen, R.id.nortalio_info_mobile).endsWith("912345678"));
        assertFalse(Screens.shows(screen, R.id.nortalio_bind_phone));
    }

    @Test
    public void withoutALoginTheFailurePageShows() throws Exception {
        GBSdkAPI.getInstance().getPersonalInfo();
        NortalioLoginActivity screen = s.opened(s.sdk.game);
        assertFalse(Screens.shows(screen, R.id.nortalio_info_uid));
        Screens.tap(screen, R.id.nortalio_close);
        assertTrue(screen.isFinishing());
    }

    /** Bind phone: Hong Kong (852) and the number; returns the code the server texted. */
    private String askCode(NortalioLoginActivity screen, String phone) throws Exception {
        Screens.tap(screen, R.id.nortalio_bind_phone);
        Dialog bind = ShadowDialog.getLatestDialog();
        ((Spinner) bind.findViewById(R.id.gb_dialog_country_code)).setSelection(2);
        ((EditText) bind.findViewById(R.id.gb_dialog_phone)).setText(phone);
        bind.findViewById(R.id.gb_dialog_ok).performClick();
        SdkTestSupport.waitUntil("the code dialog", () -> ShadowDialog.getLatestDialog() != bind);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return s.sdk.server.sentPhoneCode(uid);
    }

    private static void enterCode(String code) {
        Dialog verify = ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.gb_vertify_code)).setText(code);
        verify.findViewById(R.id.gb_dialog_ok).performClick();
    }
}
