/*
 * Static helpers through which the Unity side calls into Android. init stores the host
 * UnityPlayerActivity and its AssetManager in static fields, and the activity- and asset-based
 * helpers read those fields, so init must run before any of them. The helpers query memory,
 * battery, storage, display and GL data, and read packaged assets. They also reach the clipboard
 * and media store, show alerts whose taps go back to Unity objects, dim or restore screen
 * brightness, restart the app, and build or parse small JSON strings. decodePluginKey reads
 * versionJson, removes two Base64 and AES layers, and returns one value per plugin name and key.
 */
package com.elvorix.u3dplugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.elvorix.AppContext;
import com.elvorix.report.EventReporter;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AppUtils {

    /**
     * Assigned only by init and null until then, so any helper that dereferences it throws
     * NullPointerException if called earlier.
     */
    static UnityPlayerActivity activity;
    static AssetManager assetManager;
    /**
     * Brightness saved by setScreenBrightness(false). The value -1 means nothing is saved, and
     * that is how both branches of setScreenBrightness tell whether a dim is in effect.
     */
    static int curScreenBrightness = -1;
    /**
     * Brightness mode saved together with curScreenBrightness. It is meaningful only while
     * curScreenBrightness is 0 or more.
     */
    static int curScreenBrightnessMode;

    /**
     * Filled lazily by getAppName and kept for later calls.
     */
    private static String appName;
    /**
     * Assigned from outside this class. It must hold a JSON object with "key" and "plugin" fields
     * for decodePluginKey to return anything but an empty string.
     */
    public static String versionJson = "";

    /**
     * Always returns true. Calling it again replaces both the stored activity and the asset
     * manager.
     */
    public static boolean init(UnityPlayerActivity a){
        activity = a;
        assetManager = a.getAssets();
        return true;
    }

    /**
     * All three log helpers use the tag "Unity" and put "Native : " before each message. logE is
     * the one the error paths below use.
     */
    public static void logD(String msg){
        Log.d("Unity",  "Native : " + msg);
    }
    public static void logW(String msg){
        Log.w("Unity",  "Native : " + msg);
    }
    public static void logE(String msg){
        Log.e("Unity",  "Native : " + msg);
    }

    /**
     * Memory available to the whole system in bytes, as reported by ActivityManager.MemoryInfo,
     * not memory used by this app.
     */
    public static long getAvailMemory() {
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Total device RAM in bytes, read from the same MemoryInfo query as getAvailMemory.
     */
    public static long getTotalMemory() {
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * registering anything. A missing level extra reads as 0, and a level of 80 becomes 80 / 100.0
     * = 0.8f.
     */
    public static float getBatteryLevel() {
        Intent batteryStatus = activity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        double level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return (float)( level / 100.0 );
    }

    /**
     * Runtime.totalMemory is the Java heap the VM has currently reserved. Native and engine memory
     * are not counted.
     */
    public static long getAppMemory()
    {

        return Runtime.getRuntime().totalMemory();
    }

    /**
     * reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower 16,
     * so 0x30002 means OpenGL ES 3.2.
     */
    public static int getGLESVersion(){
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo cfg = am.getDeviceConfigurationInfo();
        return cfg.reqGlEsVersion;
    }

    /**
     * Absolute path of the installed APK, which also serves as the base for streamingAssetsPath.
     */
    public static String dataPath(){
        return activity.getApplication().getPackageCodePath();
    }

    public static String streamingAssetsPath() {
        return "jar:file://" + activity.getApplication().getPackageCodePath() + "!/assets";
    }

    /**
     * Existence is tested by opening and closing the asset. Any exception, including a missing
     * file, yields false, and nothing is logged.
     */
    public static boolean existInStreamingAssets(String filePath) {
        try {
            InputStream is = assetManager.open(filePath);
            is.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns entry names under path, which is relative to the assets root. On failure it logs and
     * returns null rather than an empty array.
     */
    public static String[] listInStreamingAssets(String path) {
        try {
            return assetManager.list(path);
        }
        catch (Exception e) {
            logE(e.toString());
            return null;
        }
    }

    /**
     * The buffer is sized from available() and filled by readFully. try-with-resources closes the
     * asset stream on every path, and any failure is logged and gives null.
     */
    public static byte[] loadFromStreamingAssets(String filePath) {
        try (InputStream is = assetManager.open(filePath)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            return  buffer;
        }
        catch (Exception e) {
            logE(e.toString());
            return null;
        }
    }

    /**
     * 刷新相册
     */
    public static void flushPhotoAlbum(String imgFilePath) {
        final File imgFile = new File(imgFilePath);
        try {
            MediaStore.Images.Media.insertImage(
                    activity.getBaseContext().getContentResolver(),
                    imgFile.getAbsolutePath(), imgFile.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        activity.getBaseContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imgFilePath)));
        logD("Saving img:" + imgFilePath + " file:" + imgFile.getName());
    }

    public static void setLocalNotifition(int id, String title, String message, int delaySecond, int icon) {
    }

    public static void cancelLocalNotifition(int id) {
    }

    /**
     * Passes the type and JSON string straight to EventReporter with no checks.
     */
    public static void eventAnalysis(int type, String jsonValues) {
        EventReporter.report(type, jsonValues);
    }

    public static String getDeviceID() {
        return AppContext.getDeviceID(activity.getApplicationContext());
    }

    public static String getDeviceInfo() {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Builds {"phone": ..., "IMEI": ...} through wrapToJson. Any exception from the
            // telephony calls is logged and yields "{}".
            return wrapToJson("phone", tm.getLine1Number(), "IMEI", tm.getDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
            logE(e.toString());
            return "{}";
        }
    }

    /**
     * Returns the first item of the primary clip coerced to text, or "" when the clipboard holds
     * no clip.
     */
    public static String getClipboardText(String content) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();
        String val = data == null ? "" : data.getItemAt(0).coerceToText(activity).toString();
        return val;
    }

    public static void setClipboardText(String content) {
        // Replaces the primary clip with a plain-text item that has an empty label.
        ClipData data = ClipData.newPlainText("", content);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(data);
    }

    public static long getStorageAvailaleSize(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            // When external storage is emulated it shares the data partition, so the data
            // directory is measured instead. The result is free bytes.
            File path = Environment.isExternalStorageEmulated()? Environment.getDataDirectory():Environment.getExternalStorageDirectory();
            return path.getFreeSpace();
        }
        else {
            // Below GINGERBREAD no limit is reported.
            return Long.MAX_VALUE;
        }
    }

    /**
     * getRealMetrics includes system bars and cutouts. The result is "width,height" in pixels, for
     * example "1080,2400".
     */
    public static String getRealDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels + "," + metrics.heightPixels;
    }

    /**
     * No-argument callback that showSystemAlertInternal runs when a button is tapped.
     */
    public interface VoidCallback {
        void invoke();
    }

    public static void showSystemAlert(String title, String message,
         String u3dCallbackObject,
         String leftText, final String leftcb,
         String rightText, final String rightcb) {
        // Each button sends a Unity message to u3dCallbackObject, calling the method named by
        // leftcb or rightcb with an empty string argument.
        showSystemAlertInternal(title, message, leftText, new VoidCallback() {
            @Override
            public void invoke() {
                UnityPlayer.UnitySendMessage(u3dCallbackObject,leftcb, "");
            }
        }, rightText, new VoidCallback() {
            @Override
            public void invoke() {
                    UnityPlayer.UnitySendMessage(u3dCallbackObject,rightcb, "");
            }
        });
    }

    public static void showSystemAlertInternal(String title, String message,
        String leftText, final VoidCallback leftcb,
        String rightText, final VoidCallback rightcb) {

        // The left text becomes the positive button and the right text the negative one. A null or
        // empty text leaves that button out, and a null callback makes the button only close the
        // dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message);
        if (leftText != null && !leftText.equals("")) {
            dialog.setPositiveButton(leftText,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (leftcb != null) {
                        leftcb.invoke();
                    }
                }
            });
        }
        if (rightText != null && !rightText.equals("")) {
            dialog.setNegativeButton(rightText,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (rightcb != null) {
                        rightcb.invoke();
                    }
                }
            });
        }
        // Back presses and outside taps do not dismiss the dialog. If both texts are empty, it
        // shows no buttons at all.
        dialog.setCancelable(false);
        AlertDialog d = dialog.create();
        // Shown as a system alert window when the app may draw overlays, else as an ordinary
        // activity dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) {
            // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY. Older versions use
            // TYPE_SYSTEM_ALERT.
            d.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        d.show();
    }

    public static String getAppName(){
        // The first result is cached, including the "not found key:app_name" fallback if the
        // resource lookup fails.
        if (appName == null) {
            appName = getLocalString("app_name");
        }
        return appName;
    }

    public static String getAppPullParamter() {
        // Returns the launch intent's data URI, such as a deep link, only for ACTION_VIEW
        // launches. With no stored intent or any other action it returns "".
        Intent intent = AppContext.launchIntent;
        if (intent == null) {
            return "";
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            return intent.getData().toString();
        }
        return "";
    }

    public static String queryPluginConfig(String plugin, String key){
        // Looks up the setting through AppContext, passing the stored activity as context.
        return AppContext.queryPluginConfig(activity, plugin, key);
    }

    /**
     * 重启应用程序
     */
    public static void rebootApplication(Activity activity) {
        // The alarm fires the launcher intent 200 ms later, even after this process has died. It
        // must be scheduled before killProcess, because nothing runs after that call.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 200, restartIntent); // 0.2秒钟后重启应用
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void rebootApplication(){
        // Restarts using the activity stored by init.
        rebootApplication(activity);
    }

    public static HashMap<String, Object> jsonToMap(String json)
    {
        // Copies only top-level keys, so nested values stay JSONObject or JSONArray. Input that
        // fails to parse yields an empty map.
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator it = jsonObject.keys();
            while (it.hasNext())
            {
                String key = (String) it.next();
                map.put(key, jsonObject.get(key));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Passing false dims the screen: it saves the current brightness and mode, switches automatic
     * mode to manual, and sets brightness to 1. Passing true writes the saved values back and
     * clears them. For example, 128 in automatic mode becomes 1 in manual mode, and true later
     * restores 128 and automatic mode. Failures, such as lacking permission to write settings, are
     * logged and swallowed.
     */
    public static void setScreenBrightness(boolean val){
        try {
            logD("setScreenBrightness:" + val);

            if (val){
                // A restore request with nothing saved does nothing.
                if(curScreenBrightness < 0)
                    return ;
                int temp = curScreenBrightness;
                // The saved state is cleared before the writes, so if a write throws, the saved
                // value is already gone.
                curScreenBrightness = -1;
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, temp);

                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, curScreenBrightnessMode);
            }
            else {
                // A second dim while already dimmed returns here, so the original value is not
                // overwritten by 1.
                if(curScreenBrightness != -1)
                    return ;
                curScreenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                curScreenBrightnessMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

                if (curScreenBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            }
        }
        catch (Exception e){
            logD("setScreenBrightness:" + e.toString());
        }
    }

    public static String wrapToJson(Object... arg)
    {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            // Arguments are read as key, value pairs, and an odd trailing argument is ignored, so
            // ("a", 1, "b") gives {"a":1}. A key that is not a String throws ClassCastException,
            // which is not caught here.
            for (int i=0; i+1<arg.length; i+=2){
                jsonStringer.key((String)arg[i]).value(arg[i+1]);
            }
            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            logE(e.toString());
        }
        logD("tojson:" + jsonStringer.toString());
        return jsonStringer.toString();
    }
    public static String versionInfo(){
        // Returns versionJson exactly as stored, without parsing it.
        return versionJson;
    }
    public static String decodePluginKey(String pluginName, String key){
        // Decodes against the stored versionJson.
        return decodePluginKeyWithJson(versionJson, pluginName, key);
    }

    public static String getLocalString(String key){
        try {
            // Finds a string resource by name at run time. An unknown name gives id 0, getString
            // then throws, and the result is "not found key:" followed by the key.
            int resId = activity.getResources().getIdentifier(key, "string", activity.getApplication().getPackageName());
            String str = activity.getResources().getString(resId);
            return str;
        }
        catch (Exception e) {
            return "not found key:"+key;
        }
    }

    public static byte[] decryptAES(byte[] data, String key) {
        try {
            // The key's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
            // bytes long. Any failure, including bad padding, is logged and gives null.
            SecretKeySpec sKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
            byte[] original = cipher.doFinal(data);
            return original;
        } catch (Exception ex) {
            ex.printStackTrace();
            logE(ex.toString());
        }
        return null;
    }

    public static byte[] decodeBase64(String content) {
        // Base64.DEFAULT accepts line breaks and padding. Invalid input throws
        // IllegalArgumentException, which this method does not catch.
        return Base64.decode(content, Base64.DEFAULT);
    }

    public static String decodePluginKeyWithJson(String json, String pluginName, String key){
        try {
            // The outer JSON must have both "key" and "plugin". The decrypted "plugin" text must
            // be a JSON object mapping each plugin name to an object of string keys, or the result
            // is "".
            JSONObject jsonRoot = new JSONObject(json);
            if(!jsonRoot.has("key") || !jsonRoot.has("plugin")){
                return "";
            }
            // The first layer is decrypted with a key written into this line. Its plaintext then
            // serves as the key for the second layer, so it must also be 16, 24 or 32 bytes long.
            String pwd = new String(decryptAES(decodeBase64(jsonRoot.getString("key")), "PLACEHOLDER_AES_KEY_0123456789AB"));
            String keys = new String(decryptAES(decodeBase64(jsonRoot.getString("plugin")), pwd));
            JSONObject jsonKeys = new JSONObject(keys);
            if (jsonKeys.has(pluginName)){
                JSONObject pluginKeys = jsonKeys.getJSONObject(pluginName);
                if (pluginKeys.has(key)){
                    return pluginKeys.getString(key);
                }
            }
        }
        catch (JSONException e){
            e.printStackTrace();
            logE("find Plugin Key, got exception:"+e.toString());
        }
        return "";
    }
}
