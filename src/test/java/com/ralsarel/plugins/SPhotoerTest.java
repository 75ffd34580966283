/*
 * Robolectric tests that drive SPhotoer through its chain of activity results. cropPhoto starts a
 * camera or gallery intent, and the test plays back each answer with receiveResult. It then checks
 * the crop intent that follows and what Unity receives. setUp starts the harness with a config
 * that names SPhotoer as its only plugin, and tearDown stops it, so each test gets its own
 * activity. One test follows the camera path to a callback with the cropped file's path; the other
 * checks that cancelled, empty or fileless results send nothing.
 */
package com.ralsarel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvorix.u3dplugins.UnityHarness;
import com.ralsarel.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** SPhotoer, loaded from platform.json, takes or picks a photo, crops it and tells Unity. */
@RunWith(RobolectricTestRunner.class)
public class SPhotoerTest {
    private UnityMainActivity activity;
    private ShadowActivity game;

    @Before
    public void setUp() throws Exception {
        activity = UnityHarness.start("{\"sdkInstance\":\"com.ralsarel.SDKInstanceDefault\",\"plugins\":\"SPhotoer\"}").get();
        // The shadow is used both to read the intents the plugin starts and to hand results back
        // to it.
        game = shadowOf(activity);
    }

    @After
    public void tearDown() {
        UnityHarness.stop();
    }

    @Test
    public void cameraPhotoIsCroppedToTheAskedSizeAndItsPathSentToUnity() throws Exception {
        // A first argument of 1 starts the camera, while 0 in the other test starts the gallery;
        // 200 and 150 come back as the crop's outputX and outputY.
        SPhotoer.cropPhoto(1, 200, 150);
        IntentForResult camera = game.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.nortalio.sdk.provider/files/temp.jpg", photo.toString());
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The camera writes to the EXTRA_OUTPUT uri itself, so a null data intent must still lead
        // to the crop, which takes that same uri as its data.
        game.receiveResult(camera.intent, Activity.RESULT_OK, null);   // the camera returns no data
        IntentForResult crop = game.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        assertEquals(200, crop.intent.getIntExtra("outputX", 0));
        assertEquals(150, crop.intent.getIntExtra("outputY", 0));

        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(cropped);   // the crop app's part
        game.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The message is "0;" followed by the absolute path of the file the crop wrote.
        assertEquals(Collections.singletonList("0;" + cropped.getAbsolutePath()),
                UnityHarness.received("PlatformUtils", "OnPortraitCallback"));
    }

    @Test
    public void galleryPickThatIsCancelledOrEmptyOrUncroppedSendsNothing() throws Exception {
        SPhotoer.cropPhoto(0, 100, 100);
        IntentForResult pick = game.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        game.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        game.receiveResult(pick.intent, Activity.RESULT_OK, null);
        // Neither a cancel nor an OK without data may start a crop.
        assertNull(game.getNextStartedActivityForResult());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        File cropped = new File(activity.getExternalCacheDir(), "com/ralsarel/croped.jpg");
        // Written before the pick so that the last assertion also shows a file left at this path
        // does not count as a crop result.
        write(cropped);   // left over from an earlier crop
        game.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = game.getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        game.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        game.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());   // the crop wrote no file
        // UnityPlayer's record is checked directly, so no message of any kind may have gone out.
        assertEquals(Collections.emptyList(), UnityPlayer.sentMessages());
    }

    private static void write(File f) throws Exception {
        // The cache subfolder may not exist yet, and the stream cannot create it.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        out.close();
    }
}
