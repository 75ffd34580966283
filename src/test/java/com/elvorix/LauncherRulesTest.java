/*
 * Each test installs the app's native libraries and starts the launcher activity through
 * LaunchHost. It then runs the main looper until a dialog appears or the game activity (action
 * com.android.main.10001) starts. The app talks to a local UpdateServer whose data folder a test
 * may copy and change. The server's request log counts downloads and shows what was fetched. md5
 * sums compare the installed libraries with the bundled or served manifests.
 */
package com.elvorix;

import static com.elvorix.LaunchHost.abi;
import static com.elvorix.LaunchHost.awaitDialog;
import static com.elvorix.LaunchHost.awaitStartedActivity;
import static com.elvorix.LaunchHost.copyServerData;
import static com.elvorix.LaunchHost.installedApp;
import static com.elvorix.LaunchHost.launch;
import static com.elvorix.LaunchHost.md5In;
import static com.elvorix.LaunchHost.message;
import static com.elvorix.LaunchHost.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;

import com.elvorix.asset.FileUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.UpdateServer;

/** The launcher's rules and error paths: md5 checks and retries, version codes, the dialogs' buttons. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    /**
     * A fresh temporary folder per test holds the copied server data, so changes in one test do
     * not reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    /**
     * Stopping the server frees its fixed port for the next test; otherwise startServer keeps
     * retrying for about 60 s.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
    }

    /**
     * Counts exact matches, so the string must include method and path, e.g. "GET
     * /logic/2/lib/x86/libconfig.so".
     */
    private int hits(String request) {
        return Collections.frequency(server.requests(), request);
    }

    // a download whose md5 does not match is tried 3 times, keeps the old file and gives a RETRY dialog;
    // RETRY downloads again
    @Test
    public void md5MismatchIsRetriedThenRetryButtonDownloadsAgain() throws Exception {
        File data = copyServerData(tmp.newFolder());
        File served = new File(data, "logic/2/lib/" + abi() + "/libconfig.so");
        byte[] good = Files.readAllBytes(served.toPath());
        // Overwriting the served file makes its md5 differ from the one the server's manifest
        // names.
        Files.write(served.toPath(), "not the file the manifest names\n".getBytes("UTF-8"));
        server = startServer(data);
        Application app = installedApp();
        launch(app);
        AlertDialog dialog = awaitDialog();
        assertEquals("The update could not be downloaded. Please check your connection. (-11)", message(dialog));
        String request = "GET /logic/2/lib/" + abi() + "/libconfig.so";
        // Three tries so far, all failed. After RETRY with the good bytes back, one more try makes
        // 4.
        assertEquals(3, hits(request));
        File lib = new File(FileUtils.getNativeLibDir(), "libconfig.so");
        // The installed libconfig.so still has the md5 listed in the app's bundled logic.lvl.
        assertEquals("the installed file stays", md5In("src/main/assets/logic.lvl", "lib/" + abi() + "/libconfig.so"), FileUtils.getMd5(lib));

        // The good bytes are restored before RETRY so that the fourth download succeeds.
        Files.write(served.toPath(), good);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.android.main.10001", awaitStartedActivity(app).getAction());
        assertEquals(4, hits(request));
        assertEquals(md5In(data + "/logic/2.lvl", "lib/" + abi() + "/libconfig.so"), FileUtils.getMd5(lib));
    }

    // an app older than the server's minimum gets code 1: a QUIT-only dialog, and nothing is downloaded
    @Test
    public void versionJsonErrorCodeGivesAQuitOnlyDialog() throws Exception {
        File data = copyServerData(tmp.newFolder());
        // Replaces the whole properties file, leaving only these two keys.
        Files.write(new File(data, "server.properties").toPath(), "appVersion=2\nminAppVersion=2\n".getBytes("UTF-8"));
        server = startServer(data);
        launch(installedApp());
        AlertDialog dialog = awaitDialog();
        assertEquals("This version is out of date. Please install the new version from the store. (-21)", message(dialog));
        assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // No negative button is shown, and no request under /logic was made.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertFalse(server.requests().toString().contains("/logic"));
    }

    // without a saUrl in the version JSON the events go to <scheme>://<host> of bdm + /sa/1.gif
    @Test
    public void withoutSaUrlReportsGoToTheHostOfBdm() throws Exception {
        File data = copyServerData(tmp.newFolder());
        // Appended, so the other settings stay and only saUrl becomes empty.
        Files.write(new File(data, "server.properties").toPath(), "saUrl=\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        server = startServer(data);
        Application app = installedApp();
        launch(app);
        awaitStartedActivity(app);
        // The report is checked apart from the game start, so the looper keeps running until a
        // report containing 1000= is logged.
        LaunchHost.runUntil("the report of the version check", () -> server.reports().contains("1000="));
    }

    // the version JSON can not be had: RETRY fetches it again
    @Test
    public void failedVersionFetchThenRetryButtonFetchesAgain() throws Exception {
        // No server runs yet, so the version fetch fails. The server is started only after the
        // dialog is up and before RETRY.
        Application app = installedApp();
        launch(app);
        AlertDialog dialog = awaitDialog();
        assertEquals("The update information could not be loaded. Please check your connection. (-4)", message(dialog));
        server = startServer(LaunchHost.SERVER_DATA);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.android.main.10001", awaitStartedActivity(app).getAction());
    }

    // once the logic is current, a start only asks for the version and goes to the game
    @Test
    public void secondStartWithCurrentLogicGoesStraightToTheGame() throws Exception {
        server = startServer(LaunchHost.SERVER_DATA);
        Application app = installedApp();
        launch(app);
        awaitStartedActivity(app);
        // Requests logged from here on belong to the second start.
        int before = server.requests().size();
        launch(app);
        awaitStartedActivity(app);
        List<String> asked = new ArrayList<String>();
        for (String r : server.requests().subList(before, server.requests().size())) {
            // Reports to /sa/1.gif are skipped, since they are not part of the update check.
            if (!r.startsWith("GET /sa/1.gif")) {
                asked.add(r);
            }
        }
        // If the count is not 1, the message lists the requests found.
        assertEquals(asked.toString(), 1, asked.size());
        assertTrue(asked.get(0).startsWith("GET /version/com.nortalio.sdk?v=1&"));
    }

    // a broken logic.lvl on the device gives a REPAIR dialog; REPAIR cleans up, checks again and updates
    @Test
    public void brokenLocalManifestThenRepairButtonCleansUpAndUpdates() throws Exception {
        server = startServer(LaunchHost.SERVER_DATA);
        Application app = installedApp();
        launch(app);
        awaitStartedActivity(app);
        File logic = new File(FileUtils.getDataDir(), "logic.lvl");
        // A truncated XML start tag makes the local manifest unreadable.
        Files.write(logic.toPath(), "<LogicAssets version=\"x\">".getBytes("UTF-8"));
        launch(app);
        AlertDialog dialog = awaitDialog();
        assertEquals("The installed game files are broken. Repair them? (-7)", message(dialog));
        assertEquals("Repair", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.android.main.10001", awaitStartedActivity(app).getAction());
        // After REPAIR, libgame.so matches the md5 in the server's logic/2.lvl.
        assertEquals(md5In(LaunchHost.SERVER_DATA + "/logic/2.lvl", "lib/" + abi() + "/libgame.so"),
                FileUtils.getMd5(new File(FileUtils.getNativeLibDir(), "libgame.so")));
    }
}
