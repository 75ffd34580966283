package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.server.UpdateServer;

/**
 * The README's start example: it does the Android host's part only, under Robolectric. It starts the
 * update-server stand-in (stubs/update-server) on 127.0.0.1:18080, where platform.json's bdm and the
 * BRHost meta-data point, lets Robolectric create the Application from the manifest, installs the
 * package's native libraries, opens the MAIN/LAUNCHER activity that the PackageManager resolves, runs the
 * main looper and the background work (bounded), follows every activity the app starts, and prints what
 * the screens and dialogs show, what the update server got and what the Unity stand-in received.
 * <pre>mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * With -Dstart.activity=&lt;class name&gt; it starts that activity instead, as
 * {@code am start -n <package>/<class name>} would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long RUN_MS = 60000;   // the whole run at most
    private static final long QUIET_MS = 5000;  // ends once nothing has changed for this long

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(UpdateServer.DEFAULT_PORT, new File("stubs/update-server"));
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            print("application " + app.getClass().getName() + " created from the manifest");
            installNativeLibraries(app);
            run(app, firstIntent(app));
        } finally {
            server.stop();
        }
        for (String r : server.reports()) {
            print("update server got report " + r);
        }
        for (String u : server.uploads()) {
            print("update server got log upload of " + u.length() + " chars");
        }
        print("update server got " + server.requests().size() + " requests");
        for (UnityPlayer.Message m : UnityPlayer.sentMessages()) {
            print("unity received " + m);
        }
        if (UnityPlayer.sentMessages().isEmpty()) {
            print("unity received no message");
        }
    }

    // the launcher activity (MAIN/LAUNCHER), or -Dstart.activity as `am start -n` builds it
    private static Intent firstIntent(Application app) {
        String cls = System.getProperty("start.activity");
        if (cls != null && !cls.isEmpty()) {
            return new Intent().setClassName(app.getPackageName(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        return intent;
    }

    // the installer's part: lib/<abi>/ of the package goes to the app's native library folder
    private static void installNativeLibraries(Application app) throws Exception {
        String arch = System.getProperty("os.arch");
        String abi = arch.matches("x86.*|amd64|i.86") ? "x86" : "armeabi-v7a";
        ApplicationInfo info = app.getApplicationInfo();
        File dir = new File(info.dataDir, "lib");
        dir.mkdirs();
        String[] names = app.getAssets().list("lib/" + abi);
        for (String name : names == null ? new String[0] : names) {
            InputStream in = app.getAssets().open("lib/" + abi + "/" + name);
            OutputStream out = new FileOutputStream(new File(dir, name));
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        }
        info.nativeLibraryDir = dir.getPath();
        print("installed " + (names == null ? 0 : names.length) + " native libraries (" + abi + ") in " + dir);
    }

    private static void run(Application app, Intent intent) throws Exception {
        Activity current = open(app, intent);
        String lastScreen = null;
        Dialog lastDialog = null;
        String lastToast = null;
        long end = System.currentTimeMillis() + RUN_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);   // lets the background work (downloads, timers) run
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current = open(app, next);
                quietSince = System.currentTimeMillis();
                continue;
            }
            String screen = describe(current.getWindow().getDecorView());
            if (!screen.equals(lastScreen)) {
                print(current.getClass().getSimpleName() + " shows " + screen);
                lastScreen = screen;
                quietSince = System.currentTimeMillis();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                print("dialog " + describe(dialog.getWindow().getDecorView()));
                lastDialog = dialog;
                quietSince = System.currentTimeMillis();
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                print("toast \"" + toast + "\"");
                lastToast = toast;
            }
        }
        print("ended on " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
    }

    // resolves the intent as the system would, then creates, starts and resumes that activity
    private static Activity open(Application app, Intent intent) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null) {
            throw new IllegalStateException("no activity in the manifest for " + intent);
        }
        ActivityInfo ai = ri.activityInfo;
        intent = new Intent(intent).setComponent(new ComponentName(ai.packageName, ai.name));
        print("start " + ai.name + (intent.getAction() == null ? "" : " (action " + intent.getAction() + ")"));
        Class<? extends Activity> cls = Class.forName(ai.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        print(cls.getSimpleName() + " created, shows " + describe(controller.get().getWindow().getDecorView()));
        return controller.start().postCreate(null).resume().visible().get();
    }

    // the texts on screen ("tag=text"), or the number of images when there is no text
    private static String describe(View root) {
        StringBuilder texts = new StringBuilder();
        int[] images = new int[1];
        collect(root, texts, images);
        if (texts.length() > 0) {
            return texts.toString();
        }
        return images[0] > 0 ? "[" + images[0] + " image(s)]" : "[nothing]";
    }

    private static void collect(View v, StringBuilder texts, int[] images) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                texts.append(texts.length() > 0 ? " | " : "").append(v.getTag() == null ? "" : v.getTag() + "=")
                        .append('"').append(t).append('"');
            }
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            images[0]++;
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts, images);
            }
        }
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}
