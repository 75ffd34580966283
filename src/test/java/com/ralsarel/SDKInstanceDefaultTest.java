/*
 * Starts the Unity harness with the SDKInstanceDefault channel and checks two things: the device
 * figures logged under the Unity tag when the activity is created, and that this channel answers
 * init with result 0 and sends nothing for login. Logs are cleared first, so only the lines from
 * this start are searched.
 */
package com.ralsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvorix.u3dplugins.SDKMiddleware;
import com.elvorix.u3dplugins.UnityHarness;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The editor channel answers init at once and logs the device figures on create. */
@RunWith(RobolectricTestRunner.class)
public class SDKInstanceDefaultTest {

    @After
    public void tearDown() {
        UnityHarness.stop();
    }

    @Test
    public void editorChannelAnswersInitAtOnceAndLogsDeviceFigures() throws Exception {
        // Cleared before the start so that log lines from earlier tests cannot satisfy the checks.
        ShadowLog.clear();
        UnityHarness.start("{\"sdkInstance\":\"com.ralsarel.SDKInstanceDefault\",\"plugins\":\"\"}");
        String logged = "";
        // All Unity-tag messages are joined with newlines and shown as the failure message if a
        // figure is missing.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            logged += item.msg + "\n";
        }
        assertTrue(logged, logged.contains("Native : System Total Memory:"));
        assertTrue(logged, logged.contains("Native : GLES Version:"));
        assertTrue(logged, logged.contains("Native : Environment.getDataDirectory().getFreeSpace():"));

        assertEquals("{\"channelName\":\"editor\"}", SDKMiddleware.getSDKChannelInfo());
        // This channel reports the password login type.
        assertEquals(SDKMiddleware.SDK_LOGIN_BY_PASSWD, SDKMiddleware.getSDKLoginType());
        SDKMiddleware.initSDK("{}");   // answered on the main thread, with no other work
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{\"result\":0}"), UnityHarness.received("PlatformUtils", "OnInitSDKResult"));
        // Login is called only to show that it sends no message, so the count stays at the one
        // init answer.
        SDKMiddleware.login("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, com.unity3d.player.UnityPlayer.sentMessages().size());   // the editor answers nothing else
    }
}
