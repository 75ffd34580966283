/*
 * Robolectric tests of how PluginMiddleware reads the plugins and disablePlugins entries of
 * platform.json when UnityHarness starts the game. Each test builds its JSON on CHANNEL, then
 * checks the loaded list, the name map, and the calls ProbePlugin recorded.
 */
package com.elvorix.u3dplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules of plug-in loading that SPhotoer rests on. */
@RunWith(RobolectricTestRunner.class)
public class PluginMiddlewareTest {
    private static final String CHANNEL = "\"sdkInstance\":\"com.ralsarel.SDKInstanceDefault\"";

    @After
    public void tearDown() {
        UnityHarness.stop();
    }

    @Test
    public void plugInsThatFailToLoadAreSkippedAndTheRestStillWork() throws Exception {
        // The names are split at commas and trimmed. The unknown class, the blank entry and
        // PluginBase itself are skipped, which leaves only ProbePlugin. ProbePlugin then sees
        // initialize and the activity's create, start and resume, in that order.
        UnityHarness.start("{" + CHANNEL + ",\"plugins\":\"NoSuchPlugin, ,com.elvorix.u3dplugins.PluginBase,"
                + " com.elvorix.u3dplugins.ProbePlugin \"}");
        PluginMiddleware pm = PluginMiddleware.getInstance();
        assertEquals(1, pm.plugins.size());
        assertEquals(Collections.singleton("com.elvorix.u3dplugins.ProbePlugin"), pm.pluginsMap.keySet());
        assertEquals(Arrays.asList("initialize", "onCreate", "onStart", "onResume"), ProbePlugin.calls);
    }

    @Test
    public void disabledPlugInsAreNeitherLoadedNorCalled() throws Exception {
        ActivityController<?> c = UnityHarness.start("{" + CHANNEL + ",\"disablePlugins\":\"true\","
                + "\"plugins\":\"com.elvorix.u3dplugins.ProbePlugin\"}");
        // With plug-ins disabled, the game event, pause, stop and destroy still run but reach no
        // plug-in, and the list stays null rather than empty.
        SDKMiddleware.emitGameEvent("{\"method\":0}");
        c.pause().stop().destroy();
        assertNull(PluginMiddleware.getInstance().plugins);
        assertEquals(Collections.emptyList(), ProbePlugin.calls);

        // any other value, or none, leaves them on; a platform.json without "plugins" loads none
        UnityHarness.start("{" + CHANNEL + ",\"disablePlugins\":\"false\",\"plugins\":\"com.elvorix.u3dplugins.ProbePlugin\"}");
        assertEquals(1, PluginMiddleware.getInstance().plugins.size());
        UnityHarness.start("{" + CHANNEL + "}");
        assertEquals(0, PluginMiddleware.getInstance().plugins.size());
    }
}
