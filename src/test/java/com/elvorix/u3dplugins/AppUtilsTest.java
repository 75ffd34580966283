/*
 * Robolectric tests for the static AppUtils calls that Unity makes, each run inside a game
 * activity that UnityHarness starts from a platform.json string. Before each device call, the
 * figures it reads are set through Robolectric shadows, so the expected value is known in advance.
 * Asset, string and config calls are checked against the real assets and the PLATFORM text.
 * Dialogs are found through ShadowDialog and their buttons clicked, then the messages sent to
 * Unity are read back through the harness. The harness is stopped after each test.
 */
package com.elvorix.u3dplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.elvorix.AppContext;
import com.elvorix.LaunchHost;
import com.ralsarel.UnityMainActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.server.UpdateServer;

/** What Unity asks of AppUtils comes from the device, the assets and the user. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * Names the default SDK instance and an empty plugin list, so no plug-in loads. It also holds
     * one nested object with a secret, which queryPluginConfig must read back.
     */
    private static final String PLATFORM = "{\"sdkInstance\":\"com.ralsarel.SDKInstanceDefault\",\"plugins\":\"\","
            + "\"BUGLY\":{\"secret\":\"bugly-7\"}}";

    @After
    public void tearDown() {
        // Ends the game the harness started, so its activity and messages do not carry over into
        // the next test.
        UnityHarness.stop();
    }

    @Test
    public void deviceFiguresComeFromTheDevice() throws Exception {
        UnityMainActivity game = UnityHarness.start(PLATFORM).get();
        ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Shifting left by 20 multiplies by 1,048,576, so 300L << 20 is 314,572,800 bytes and
        // 2048L << 20 is 2,147,483,648.
        mi.availMem = 300L << 20;
        mi.totalMem = 2048L << 20;
        shadowOf(am).setMemoryInfo(mi);
        ConfigurationInfo gles = new ConfigurationInfo();
        // getGLESVersion must return this value unchanged.
        gles.reqGlEsVersion = 0x30002;
        shadowOf(am).setDeviceConfigurationInfo(gles);
        // The battery level is read from the sticky battery broadcast, and a level of 57 must come
        // back as 0.57f.
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        // The real size comes back as width and height joined by a comma, here "1080,2340".
        shadowOf(game.getWindowManager().getDefaultDisplay()).setRealWidth(1080);
        shadowOf(game.getWindowManager().getDefaultDisplay()).setRealHeight(2340);

        assertEquals(300L << 20, AppUtils.getAvailMemory());
        assertEquals(2048L << 20, AppUtils.getTotalMemory());
        assertEquals(0x30002, AppUtils.getGLESVersion());
        assertEquals(0.57f, AppUtils.getBatteryLevel(), 1e-6);
        assertEquals("1080,2340", AppUtils.getRealDisplaySize());
        // The device id must be non-empty, must be the same on a second call, and must match
        // AppContext's.
        String id = AppUtils.getDeviceID();
        assertFalse(id.isEmpty());
        assertEquals(id, AppUtils.getDeviceID());
        assertEquals(id, AppContext.getDeviceID(game));
        assertTrue(AppUtils.getStorageAvailaleSize() > 0);

        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceInfo gives the line number and device id as a JSON object with the keys phone
        // and IMEI, in that order.
        shadowOf(tm).setLine1Number("+886912345678");
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("{\"phone\":\"+886912345678\",\"IMEI\":\"356938035643809\"}", AppUtils.getDeviceInfo());
    }

    @Test
    public void streamingAssetsLocalStringsConfigAndJson() throws Exception {
        UnityMainActivity game = UnityHarness.start(PLATFORM).get();
        // These bytes, read straight from the assets, are what loadFromStreamingAssets must
        // return.
        InputStream in = game.getAssets().open("package.json");
        byte[] packageJson = new byte[in.available()];
        in.read(packageJson);
        in.close();

        assertTrue(AppUtils.existInStreamingAssets("package.json"));
        // A missing path gives false, and later null, rather than throwing.
        assertFalse(AppUtils.existInStreamingAssets("no/such.file"));
        assertTrue(Arrays.asList(AppUtils.listInStreamingAssets("")).contains("platform.json"));
        assertArrayEquals(packageJson, AppUtils.loadFromStreamingAssets("package.json"));
        assertNull(AppUtils.loadFromStreamingAssets("no/such.file"));

        // The app label must equal the local string app_name. A missing string name returns "not
        // found key:" followed by the name, and a missing plug-in key returns the empty string.
        assertEquals(game.getString(game.getApplicationInfo().labelRes), AppUtils.getLocalString("app_name"));
        assertEquals("not found key:no_such_string", AppUtils.getLocalString("no_such_string"));
        assertEquals("bugly-7", AppUtils.queryPluginConfig("BUGLY", "secret"));
        assertEquals("", AppUtils.queryPluginConfig("BUGLY", "other"));

        // wrapToJson takes its arguments as key then value. A trailing key with no value is
        // dropped, as "unpaired" shows.
        assertEquals("{\"a\":1,\"b\":\"x\"}", AppUtils.wrapToJson("a", 1, "b", "x", "unpaired"));
        // Numbers stay Integer and nested objects stay JSONObject. Text that is not JSON gives an
        // empty map, not an exception.
        HashMap<String, Object> map = AppUtils.jsonToMap("{\"a\":1,\"o\":{\"k\":true}}");
        assertEquals(1, map.get("a"));
        assertTrue(map.get("o") instanceof JSONObject);
        assertEquals(Collections.emptyMap(), AppUtils.jsonToMap("not json"));
    }

    @Test
    public void clipboardAndSystemAlertButtonsReachUnity() throws Exception {
        UnityHarness.start(PLATFORM);
        // An empty clipboard reads as the empty string.
        assertEquals("", AppUtils.getClipboardText(null));
        AppUtils.setClipboardText("gift-code 42");
        assertEquals("gift-code 42", AppUtils.getClipboardText(null));

        // The arguments are the title, the message, the Unity object to call back, then each
        // button's label followed by the method it calls.
        AppUtils.showSystemAlert("Update", "Restart now?", "UIRoot", "Yes", "OnAlertYes", "No", "OnAlertNo");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog cannot be cancelled, so only its buttons close it.
        assertFalse(shadowOf(alert).isCancelable());
        // without the overlay right it is the game's own dialog, not a system alert a device refuses
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, alert.getWindow().getAttributes().type);
        // The first alert is answered with its positive button and a second one with its negative
        // button, so both callbacks get exercised.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppUtils.showSystemAlert("Update", "Restart now?", "UIRoot", "Yes", "OnAlertYes", "No", "OnAlertNo");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The sends reach Unity later, so the harness idles until there are at least two messages.
        // Each callback then receives an empty string.
        UnityHarness.idleUntil(() -> com.unity3d.player.UnityPlayer.sentMessages().size() >= 2);
        assertEquals(Collections.singletonList(""), UnityHarness.received("UIRoot", "OnAlertYes"));
        assertEquals(Collections.singletonList(""), UnityHarness.received("UIRoot", "OnAlertNo"));
    }

    @Test
    public void dimmingSavesTheBrightnessAndRestoringPutsItBack() throws Exception {
        UnityMainActivity game = UnityHarness.start(PLATFORM).get();
        android.content.ContentResolver cr = game.getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 180);
        // Automatic mode is set first so the test can see the switch to manual and then back
        // again.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        // Dimming saves the current level and mode, then sets the level to 1 in manual mode.
        AppUtils.setScreenBrightness(false);
        AppUtils.setScreenBrightness(false);   // already dimmed: the saved level stays 180
        assertEquals(1, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Restoring writes back the saved 180 and automatic mode. The later call shows that
        // nothing is left saved after this.
        AppUtils.setScreenBrightness(true);
        assertEquals(180, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 90);
        AppUtils.setScreenBrightness(true);    // nothing saved: nothing to restore
        assertEquals(90, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void appPulledWithShowDeviceIdShowsTheIdAndCopiesIt() throws Exception {
        // The game starts from a view intent with this link. The link must come back unchanged,
        // and its showDeviceID path opens a dialog titled DeviceID whose message is the id.
        UnityHarness.start(PLATFORM, new Intent(Intent.ACTION_VIEW, Uri.parse("jamgame://open/showDeviceID")));
        assertEquals("jamgame://open/showDeviceID", AppUtils.getAppPullParamter());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("DeviceID", shadowOf(alert).getTitle().toString());
        assertEquals(AppUtils.getDeviceID(), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // "Copy"
        // The copy lands later, so the harness idles until a clip exists. The clip's first item
        // must then be the device id.
        ClipboardManager cm = (ClipboardManager) alert.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(UnityHarness.idleUntil(() -> cm.hasPrimaryClip()));
        assertEquals(AppUtils.getDeviceID(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void rebootSchedulesTheLauncherAndEndsTheProcess() throws Exception {
        UnityMainActivity game = UnityHarness.start(PLATFORM).get();
        // Clears kills recorded by earlier tests, so wasKilled sees only this reboot.
        ShadowProcess.clearKilledProcesses();
        AppUtils.rebootApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // The next alarm's saved intent must target the component named by the package's launch
        // intent. After that the game is finishing and the current process has been killed.
        Intent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(game.getPackageManager().getLaunchIntentForPackage(game.getPackageName()).getComponent(),
                relaunch.getComponent());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pluginKeysDecodeFromTheVersionJsonAndMissingPartsGiveEmpty() throws Exception {
        // The server runs only while the launcher updates and hands over. The game is then started
        // with the intent the launcher sent, so the version info and plug-in keys come from the
        // fetched update.
        UpdateServer server = LaunchHost.startServer(LaunchHost.SERVER_DATA);
        try {
            Application app = LaunchHost.installedApp();
            LaunchHost.launch(app);
            UnityHarness.start(PLATFORM, LaunchHost.awaitStartedActivity(app));
        } finally {
            server.stop();
        }
        // lvlVersion is stored as the string "2".
        assertEquals("2", new JSONObject(AppUtils.versionInfo()).getString("lvlVersion"));
        assertEquals("bugly-remote-20001", AppUtils.decodePluginKey("BUGLY", "appId"));
        // An unknown key, an unknown plug-in, or JSON without the plug-in's section all give the
        // empty string.
        assertEquals("", AppUtils.decodePluginKey("BUGLY", "other"));
        assertEquals("", AppUtils.decodePluginKey("ADS", "appId"));
        assertEquals("", AppUtils.decodePluginKeyWithJson("{\"plugin\":\"x\"}", "BUGLY", "appId"));
    }
}
