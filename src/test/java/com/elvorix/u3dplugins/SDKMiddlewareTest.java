/*
 * A Robolectric test that Unity-side calls on SDKMiddleware reach the channel named in
 * platform.json, and that the results come back to Unity as messages. PROBE selects ProbeChannel,
 * which echoes each request's input as its result, and loads ProbePlugin. The expected text lists
 * each message as object.method(argument) in the order sent, so the order of calls in the test
 * fixes the order of lines.
 */
package com.elvorix.u3dplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity's calls reach the channel platform.json names; its results reach Unity by name. */
@RunWith(RobolectricTestRunner.class)
public class SDKMiddlewareTest {
    private static final String PROBE = "{\"sdkInstance\":\"com.elvorix.u3dplugins.ProbeChannel\","
            + "\"plugins\":\"com.elvorix.u3dplugins.ProbePlugin\"}";

    @After
    public void tearDown() {
        UnityHarness.stop();
    }

    @Test
    public void unityCallsReachTheChannelAndItsResultsComeBackToTheCallbackObject() throws Exception {
        UnityHarness.start(PROBE);
        // These three answers come straight from ProbeChannel's fixed values.
        assertEquals("{\"channelName\":\"probe\"}", SDKMiddleware.getSDKChannelInfo());
        assertEquals(7, SDKMiddleware.getSDKLoginType());
        assertEquals(8, SDKMiddleware.getSDKPayType());

        // Each call below gives one result message. Until a callback object is set, the messages
        // go to PlatformUtils.
        SDKMiddleware.onEmitGameEvent("{\"g\":0}");
        // initSDK returns 0 here as well as sending its result.
        assertEquals(0, SDKMiddleware.initSDK("{\"i\":1}"));
        SDKMiddleware.login("{\"l\":2}");
        SDKMiddleware.logout("{\"o\":3}");
        SDKMiddleware.changeAccount("{\"c\":4}");
        SDKMiddleware.pay("{\"p\":5}");
        SDKMiddleware.exit("{\"e\":6}");
        SDKMiddleware.didExitSDK("{\"d\":7}");
        SDKMiddleware.realName("{\"r\":8}");
        // Unity calls from its own thread: the request waits for the main thread
        Thread unity = new Thread(() -> SDKMiddleware.emitGameEvent("{\"method\":2}"));
        unity.start();
        unity.join();
        // Right after the thread ends, the event has not yet reached the channel. Only idling the
        // main looper delivers it.
        assertFalse(ProbeChannel.calls.contains("event {\"method\":2}"));
        shadowOf(Looper.getMainLooper()).idle();
        // From here on, results go to the named object instead of PlatformUtils.
        SDKMiddleware.setUnityCallbackObject("LoginPanel");
        SDKMiddleware.login("{\"l\":9}");
        // Idling sends the login result before the messages are read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder got = new StringBuilder();
        for (UnityPlayer.Message m : UnityPlayer.sentMessages()) {
            got.append(m).append('\n');
        }
        assertEquals("PlatformUtils.OnEmitGameEventResult({\"g\":0})\n"
                + "PlatformUtils.OnInitSDKResult({\"i\":1})\n"
                + "PlatformUtils.OnLoginResult({\"l\":2})\n"
                + "PlatformUtils.OnLogoutResult({\"o\":3})\n"
                + "PlatformUtils.OnChangeAccountResult({\"c\":4})\n"
                + "PlatformUtils.OnPayResult({\"p\":5})\n"
                + "PlatformUtils.OnExitSDKResult({\"e\":6})\n"
                + "PlatformUtils.OnDidExitSDKResult({\"d\":7})\n"
                + "PlatformUtils.OnRealNameResult({\"r\":8})\n"
                + "LoginPanel.OnLoginResult({\"l\":9})\n", got.toString());
        // a game event goes to the channel, then to every plug-in
        assertTrue(ProbeChannel.calls.contains("event {\"method\":2}"));
        assertTrue(ProbePlugin.calls.contains("event {\"method\":2}"));
    }
}
