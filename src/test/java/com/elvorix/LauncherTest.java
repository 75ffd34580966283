/*
 * Robolectric tests that drive the launcher from end to end through the LaunchHost helpers. They
 * cover the application start, the splash giving way to the launcher screen, a hot update from a
 * local UpdateServer, the no-network retry dialog, the game start, and JamService's log upload.
 * Tests that need the network start a server and keep it in the shared field, so the @After method
 * can stop it. Most tests get an installed app, start the launcher with launch, then wait on
 * awaitStartedActivity or awaitDialog. That way each assertion runs only after the asynchronous
 * launch step has reached the point it checks.
 */
package com.elvorix;

import static com.elvorix.LaunchHost.abi;
import static com.elvorix.LaunchHost.awaitDialog;
import static com.elvorix.LaunchHost.awaitStartedActivity;
import static com.elvorix.LaunchHost.installedApp;
import static com.elvorix.LaunchHost.launch;
import static com.elvorix.LaunchHost.md5In;
import static com.elvorix.LaunchHost.message;
import static com.elvorix.LaunchHost.open;
import static com.elvorix.LaunchHost.runUntil;
import static com.elvorix.LaunchHost.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvorix.asset.AssetManifest;
import com.elvorix.asset.FileUtils;
import com.elvorix.asset.Logger;
import com.elvorix.asset.ResourceInjector;
import com.elvorix.common.JamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.server.UpdateServer;

/** Jobs 1 to 7 of the launcher, one each, as the host and a person start them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Set only by the tests that call startServer and null in the others, which is why stopServer
     * checks it first.
     */
    private UpdateServer server;

    /**
     * Runs after every test, whether it passed or failed, so a server started by one test is not
     * left running into the next.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Searches the whole window for a view carrying this tag and returns its text, or null when no
     * view has it. Any view found is cast to TextView, so the tag must belong to a text view.
     */
    private static String tag(Activity a, String tag) {
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /**
     * Checks three things: the application class, that each working folder exists under the app's
     * files directory, and that the crash reporter logged the app id from platform.json under its
     * log tag.
     */
    @Test
    public void appStartSetsUpFoldersLogAndCrashReporter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.elvorix.common.JamApplication", app.getClass().getName());
        for (File dir : new File[] {FileUtils.getDataDir(), FileUtils.getNativeLibDir(), FileUtils.getLibDir(),
                FileUtils.getDexDir(), FileUtils.getStampDir()}) {
            assertTrue(dir + " under the app's files", dir.isDirectory() && dir.getPath().startsWith(app.getFilesDir().getPath()));
        }
        // The flag is ORed over every logged line, so one matching entry anywhere is enough. An
        // empty log leaves it false and the assertion fails.
        boolean secretGiven = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReportStandIn")) {
            secretGiven |= item.msg.contains("app id bugly-app-id-10001");
        }
        assertTrue("the crash reporter gets platform.json's BUGLY secret", secretGiven);
    }

    @Test
    public void splashShowsItsImagesThenTheLauncherScreen() throws Exception {
        Application app = installedApp();
        // The activity to build comes from the package's launch intent rather than a fixed class,
        // so the test follows whatever the manifest marks as main.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, main).create();
        Activity activity = ctl.get();
        ViewSwitcher switcher = findSwitcher(activity.getWindow().getDecorView());
        assertNotNull("the splash is a ViewSwitcher of images", switcher);
        assertNotNull(((ImageView) switcher.getCurrentView()).getDrawable());
        // Only after resume and visible is the window laid out. The height comparison therefore
        // checks measured sizes and not two zeros.
        ctl.start().postCreate(null).resume().visible();
        assertEquals("the splash fills the screen", activity.findViewById(android.R.id.content).getHeight(),
                switcher.getCurrentView().getHeight());
        // Polls until the launcher screen's tip label exists, which shows the splash has handed
        // over.
        runUntil("the launcher screen", () -> tag(activity, "lbl_main_tips") != null);
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("my_progress"));
        // With no server started and no update applied, the old version label reads "1.1.-".
        assertEquals("1.1.-", tag(activity, "old_version_code"));
    }

    /**
     * Searches the view tree depth first and returns the first ViewSwitcher it meets, or null when
     * the tree has none. A leaf that is neither a switcher nor a group ends its branch.
     */
    private static ViewSwitcher findSwitcher(View v) {
        if (v instanceof ViewSwitcher) {
            return (ViewSwitcher) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ViewSwitcher s = findSwitcher(g.getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    @Test
    public void hotUpdateDownloadsTheChangedAssetsThenStartsTheGame() throws Exception {
        // The server serves SERVER_DATA. The launcher should fetch its version 2 manifest,
        // download the native libraries for the device ABI, save the manifest as logic.lvl, then
        // start the game.
        server = startServer(LaunchHost.SERVER_DATA);
        Application app = installedApp();
        Activity launcher = launch(app);
        Intent game = awaitStartedActivity(app);
        assertEquals("com.android.main.10001", game.getAction());
        // The server's manifest holds the expected MD5 of each library, and the file written to
        // the native lib folder must match it.
        String lvl = LaunchHost.SERVER_DATA + "/logic/2.lvl";
        for (String lib : new String[] {"libgame.so", "libconfig.so"}) {
            assertEquals(lib, md5In(lvl, "lib/" + abi() + "/" + lib), FileUtils.getMd5(new File(FileUtils.getNativeLibDir(), lib)));
        }
        // The logged requests show two download paths: libgame.so comes from under logic_zip and
        // libconfig.so from under logic.
        assertTrue(server.requests().toString(), server.requests().toString().contains("GET /logic_zip/2/lib/" + abi() + "/libgame.so"));
        assertTrue(server.requests().toString().contains("GET /logic/2/lib/" + abi() + "/libconfig.so"));
        AssetManifest saved = new AssetManifest();
        saved.parseFile(new File(FileUtils.getDataDir(), "logic.lvl"));
        assertEquals(2, saved.getVersion());
        // The labels show an update from 1.1.1 to 1.1.2 finished at 100%, and the launcher is
        // finishing once the game has been started.
        assertEquals("1.1.1", tag(launcher, "old_version_code"));
        assertEquals("1.1.2", tag(launcher, "new_version_code"));
        assertEquals("100%", tag(launcher, "lbl_percent_tip"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void noNetworkGivesARetryDialogAndRetryGoesOn() throws Exception {
        server = startServer(LaunchHost.SERVER_DATA);
        Application app = installedApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The real network info is kept so it can be put back. Setting null makes the launcher see
        // no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(app);
        AlertDialog dialog = awaitDialog();
        // The expected message ends with the code -17 in brackets.
        assertEquals("No network connection. Please connect and retry. (-17)", message(dialog));
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The network is restored before Retry is clicked, so the retried attempt finds a
        // connection and goes on to start the game.
        shadowOf(cm).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("com.android.main.10001", awaitStartedActivity(app).getAction());
    }

    @Test
    public void gameStartActionOpensUnityMainActivity() throws Exception {
        Application app = installedApp();
        ResourceInjector.isEnabled = false;   // no hot update: the launcher starts the game at once
        Activity launcher = launch(app);
        // open turns the intent the launcher sent into a running activity, so the game's class and
        // code path can be checked.
        Activity game = open(app, awaitStartedActivity(app));
        assertEquals("com.ralsarel.UnityMainActivity", game.getClass().getName());
        // The game must run from the installed app's own APK path.
        assertEquals(app.getApplicationInfo().sourceDir, game.getPackageCodePath());
        assertFalse(game.isFinishing());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void jamServiceActionOneUploadsTheLog() throws Exception {
        server = startServer(LaunchHost.SERVER_DATA);
        Logger.info("a line to upload");
        // Action 1 makes JamService upload the log. The line written through Logger just before
        // must appear in the first upload.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JamService.class).putExtra("action", 1);
        JamService service = Robolectric.buildService(JamService.class, intent).create().startCommand(0, 1).get();
        runUntil("the log upload", () -> !server.uploads().isEmpty());
        assertTrue(server.uploads().get(0).contains(" I a line to upload\n"));
        // a sticky restart after the process was killed brings a null intent: nothing to do
        service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
        // The upload count is checked after the second call, which proves the null-intent start
        // sent nothing more.
        assertEquals(1, server.uploads().size());
    }
}
