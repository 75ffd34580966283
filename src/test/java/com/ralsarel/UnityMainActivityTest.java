/*
 * Tests the game activity in two ways. The first resolves the launcher action to UnityMainActivity
 * and starts it without a config, so the platform and package configs come from assets and pick
 * the channel and plug-ins. The second starts it with ProbeChannel and ProbePlugin, drives a full
 * lifecycle plus results, keys and a rotation, and compares the calls each of them recorded. A
 * local HTTP sink collects the event codes that EventReporter sends. tearDown stops the harness,
 * clears the reporter URL and stops the sink if one was started.
 */
package com.ralsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.elvorix.AppContext;
import com.elvorix.report.EventReporter;
import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.PluginMiddleware;
import com.elvorix.u3dplugins.ProbeChannel;
import com.elvorix.u3dplugins.ProbePlugin;
import com.elvorix.u3dplugins.SDKMiddleware;
import com.elvorix.u3dplugins.UnityHarness;
import com.ralsarel.plugins.SPhotoer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The game activity loads the configs, builds the bridge and hands on every lifecycle call. */
@RunWith(RobolectricTestRunner.class)
public class UnityMainActivityTest {
    /**
     * Created only by the lifecycle test, hence the null check in tearDown.
     */
    private HttpServer sink;

    @After
    public void tearDown() {
        UnityHarness.stop();
        EventReporter.setUrl(null);
        if (sink != null) {
            sink.stop(0);
        }
    }

    @Test
    public void launcherActionOpensTheGameWithTheChannelAndPlugInsOfPlatformJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the action through the package manager shows that the manifest maps it to the
        // game activity.
        ResolveInfo ri = app.getPackageManager().resolveActivity(new Intent("com.android.main.10001"), 0);
        assertEquals(UnityMainActivity.class.getName(), ri.activityInfo.name);

        UnityMainActivity game = UnityHarness.start(null).get();   // configs not loaded yet: from assets

        assertEquals("com.ralsarel.HMSDKInstance", AppContext.platformConfig.getString("sdkInstance"));
        assertTrue(AppContext.packageConfig.has("versionCode"));
        assertEquals("{\"channelName\":\"heima\"}", SDKMiddleware.getSDKChannelInfo());
        // The configured plug-in is created and kept under the name SPhotoer.
        assertTrue(PluginMiddleware.getInstance().pluginsMap.get("SPhotoer") instanceof SPhotoer);
        // The bridge keeps the current activity, which is this game.
        assertSame(game, SDKMiddleware.getInstance().currentActivity());
        assertSame(game.getIntent(), AppContext.launchIntent);   // the first activity keeps its intent
    }

    @Test
    public void everyLifecycleCallReachesPlugInsAndChannelAndIsReported() throws Exception {
        final Set<Integer> codes = new TreeSet<>();
        // Port 0 lets the system pick a free port; the real one is read back for the URL.
        sink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sink.createContext("/", ex -> {
            // codes is written on the sink's threads and read on the test thread, hence the lock
            // on it.
            synchronized (codes) {
                // Relies on code= coming first in the query: for code=1051&x=1 the replacement
                // leaves 1051.
                codes.add(Integer.valueOf(ex.getRequestURI().getQuery().replaceAll("code=(\\d+).*", "$1")));
            }
            // A length of -1 means no body, so each report gets an empty 200 answer.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        sink.start();
        EventReporter.setUrl("http://127.0.0.1:" + sink.getAddress().getPort() + "/sa/1.gif");

        ActivityController<UnityMainActivity> c = UnityHarness.start("{\"sdkInstance\":\"com.elvorix.u3dplugins.ProbeChannel\","
                + "\"plugins\":\"com.elvorix.u3dplugins.ProbePlugin\"}");
        UnityMainActivity game = c.get();
        // Pause, stop, restart and resume put the onRestart path and a second start and resume
        // into the records.
        c.pause().stop().restart().resume();
        c.newIntent(new Intent("game.NEW"));
        Configuration rotated = new Configuration(game.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width is set to the height to go with the landscape orientation.
        rotated.screenWidthDp = rotated.screenHeightDp;
        c.configurationChange(rotated);   // a rotation: the same activity is told, not made anew
        game.onActivityResult(9, -1, null);
        game.onRequestPermissionsResult(5, new String[]{"android.permission.CAMERA"}, new int[]{0});
        // Volume up is key code 24, which appears only in the channel's list; the plug-in's list
        // has no key calls.
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        game.onBackPressed();
        c.pause().stop().destroy();
        AppUtils.eventAnalysis(1700, "{\"stage\":\"tutorial\"}");   // Unity's own events go the same way

        // The channel records a pull step right after onCreate, which the plug-in does not.
        assertEquals(Arrays.asList("onCreate", "pull ", "onStart", "onResume", "onPause", "onStop", "onRestart",
                "onStart", "onResume", "onNewIntent game.NEW", "onConfigurationChanged",
                "onActivityResult 9 -1", "onRequestPermissionsResult 5", "onKeyDown 24", "onBackPressed",
                "onPause", "onStop", "onDestroy"), ProbeChannel.calls);
        // The plug-in is initialised before its onCreate.
        assertEquals(Arrays.asList("initialize", "onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart",
                "onStart", "onResume", "onNewIntent game.NEW", "onConfigurationChanged",
                "onActivityResult 9 -1", "onRequestPermissionsResult 5", "onBackPressed",
                "onPause", "onStop", "onDestroy"), ProbePlugin.calls);
        // The sink must see all these codes; 1700 is the one eventAnalysis sent.
        final Set<Integer> expected = new TreeSet<>(Arrays.asList(1051, 1052, 1500, 1501, 1502, 1503, 1504, 1505,
                1506, 1507, 1508, 1509, 1510, 1700));
        // Reports are sent in the background, so the looper is idled until every expected code has
        // arrived; extra codes do not fail the check.
        assertTrue(UnityHarness.idleUntil(() -> {
            synchronized (codes) {
                return codes.containsAll(expected);
            }
        }));
    }
}
