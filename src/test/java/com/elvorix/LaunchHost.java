package com.elvorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.elvorix.asset.AssetManifest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import stubs.server.UpdateServer;

/** What the launcher tests do as the Android host: install, start from the manifest, run the looper. */
public final class LaunchHost {
    public static final File SERVER_DATA = new File("stubs/update-server");

    interface Condition {
        boolean holds() throws Exception;
    }

    static String abi() {
        return System.getProperty("os.arch").matches("x86.*|amd64|i.86") ? "x86" : "armeabi-v7a";
    }

    /** The update-server stand-in on its default port (the one platform.json's bdm names). */
    public static UpdateServer startServer(File data) throws Exception {
        UpdateServer server = new UpdateServer(UpdateServer.DEFAULT_PORT, data);
        for (int i = 0; ; i++) {
            try {
                server.start();
                return server;
            } catch (BindException e) {
                if (i >= 60) {
                    throw e;
                }
                Thread.sleep(1000);   // another run still holds the port
            }
        }
    }

    /** A copy of the update server's data folder that a test may change. */
    static File copyServerData(File into) throws IOException {
        Path from = SERVER_DATA.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = into.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return into;
    }

    /** The installer's part: the package's lib/<abi>/ goes to the app's native library folder. */
    public static Application installedApp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        File dir = new File(info.dataDir, "lib");
        dir.mkdirs();
        for (String name : app.getAssets().list("lib/" + abi())) {
            try (InputStream in = app.getAssets().open("lib/" + abi() + "/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        info.nativeLibraryDir = dir.getPath();
        return app;
    }

    /** Opens the MAIN/LAUNCHER activity of the manifest, as the home screen does. */
    public static Activity launch(Application app) throws Exception {
        return open(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Resolves the intent through the PackageManager and runs that activity up to resumed. */
    static Activity open(Application app, Intent intent) throws Exception {
        ActivityInfo ai = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent = new Intent(intent).setComponent(new ComponentName(ai.packageName, ai.name));
        return Robolectric.buildActivity(Class.forName(ai.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper and lets background work go on until the condition holds (at most 30 s). */
    static void runUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The alert showing now, after running until there is one. */
    static AlertDialog awaitDialog() throws Exception {
        runUntil("a dialog", () -> dialog() != null);
        return dialog();
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** The next activity the app started, after running until it starts one. */
    public static Intent awaitStartedActivity(Application app) throws Exception {
        Intent[] next = new Intent[1];
        runUntil("an activity start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static String md5In(String manifest, String name) throws Exception {
        AssetManifest m = new AssetManifest();
        m.parseFile(Paths.get(manifest).toFile());
        return m.getAsset(name).md5;
    }

    private LaunchHost() {
    }
}
