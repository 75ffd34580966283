/*
 * Keeps one small floating icon and one expanded panel in static fields, and adds or removes them
 * as overlay windows through the WindowManager. createSmallWindow builds the icon and hands it the
 * same params object, and the icon then moves and resizes itself with it. A tap on the icon calls
 * createBigWindow or removeBigWindow to toggle the panel, and the icon reads isOpenShow to decide
 * whether a drag may move its window. Both views take their size from static fields that their
 * constructors fill, so each view is built before its params.
 */
package com.nortalio.sdk.usersystem.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class FloatWindowManager {
    /*    小悬浮窗View的实例  */
    private static FloatWindowSmall smallWindow;

    /*    大悬浮窗View的实例  */
    private static FloatWindowOpen openWindow;

    /*    小悬浮窗的参数  */
    private static LayoutParams smallWindowParams;

    /*    大悬浮窗的参数  */
    private static LayoutParams openWindowParams;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager mWindowManager;

    private static ActivityManager mActivityManager;

    /**
     * Initial y of the icon in pixels from the top edge, given top-left gravity; it is private and
     * never reassigned here.
     */
    private static int close_height = 100;

    /**
     * 创建一个小悬浮窗。初始位置为屏幕的左上部。
     *
     * @param context
     *            必须为Activity.
     */
    public static void createSmallWindow(Context context) {
        Log.d("CH_log", "createSmallWindow");
        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        // An icon is built only while none exists, so repeated calls leave the current one in
        // place; after a failed add the field is null again and the next call rebuilds everything.
        if (smallWindow == null) {
            smallWindow = new FloatWindowSmall(context);
            smallWindowParams = new LayoutParams();
            // The window type follows the API level: application overlay from 26, phone from 24 to
            // 25, toast below 24.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                smallWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                Log.e("CH_log", "创建浮标：8.0");
            } else if (android.os.Build.VERSION.SDK_INT >= 24
                    && android.os.Build.VERSION.SDK_INT < 26) {
                smallWindowParams.type = LayoutParams.TYPE_PHONE;
                Log.e("CH_log", "创建浮标：7.0");
            } else {
                smallWindowParams.type = LayoutParams.TYPE_TOAST;
                Log.e("CH_log", "创建浮标：7.0以下");
            }
            smallWindowParams.format = PixelFormat.RGBA_8888;
            // Touches outside the icon pass to the windows behind it, and the icon never takes key
            // focus, so the host app keeps its input.
            smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | LayoutParams.FLAG_NOT_FOCUSABLE;
            smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
            // These static sizes were just filled by the FloatWindowSmall constructor from its
            // layout, which is why the view is built first.
            smallWindowParams.width = FloatWindowSmall.viewWidth;
            smallWindowParams.height = FloatWindowSmall.viewHeight;
            smallWindowParams.x = 10;
            smallWindowParams.y = close_height;
            // The icon keeps this same object and changes its x, y and width in place before
            // calling updateViewLayout.
            smallWindow.setParams(smallWindowParams);

            Log.d("CH_log", "VERSION.SDK_INT : " + android.os.Build.VERSION.SDK_INT);
            Log.d("CH_log", "smallWindowParams.type : " + smallWindowParams.type);
            // A failed add is logged, its docking task stopped and smallWindow cleared, so a later
            // call tries again.
            try {
                windowManager.addView(smallWindow, smallWindowParams);
                Log.d("CH_log", "success add smallWindow");
            }catch(Exception e) {
                Log.d("CH_log", "Exception add smallWindow");
                smallWindow.removeFloatWindowSamll();
                smallWindow = null;
            }finally{
                Log.d("CH_log", "finally add smallWindow");
            }

        }
    }

    /**
     * 获取WindowManager，首次调用时创建。
     */
    private static WindowManager getWindowManager(Context context) {
        Log.d("CH_log", "getWindowManager");
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * 将小悬浮窗从屏幕上移除。
     */
    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            // The view is removed first, and then the icon's pending docking task is stopped, so
            // that task cannot update a detached window.
            windowManager.removeViewImmediate(smallWindow);
            smallWindow.removeFloatWindowSamll();
            smallWindow = null;
        }
    }

    /**
     * 创建一个大悬浮窗，位置依据传入的坐标。
     *
     * @param context
     *            必须为Activity.
     */
    public static void createBigWindow(Context context, int x, int y) {
        Log.d("CH_log", "createBigWindow");
        WindowManager windowManager = getWindowManager(context);
        // While a panel exists, further calls do nothing; removeBigWindow clears both the view and
        // its params, so each new opening rebuilds params from the given coordinates.
        if (openWindow == null) {
            openWindow = new FloatWindowOpen(context);
            if (openWindowParams == null) {
                openWindowParams = new LayoutParams();
                openWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                // Example: x 200 and y 300 with an icon height of 60 place the panel at x 210 and
                // y 300 - 30 + 30 = 300.
                openWindowParams.x = x + 10;
                openWindowParams.y = y - FloatWindowSmall.viewHeight/2
                        + 30;
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    openWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else if (android.os.Build.VERSION.SDK_INT >= 24
                        && android.os.Build.VERSION.SDK_INT < 26) {
                    openWindowParams.type = LayoutParams.TYPE_PHONE;
                } else {
                    openWindowParams.type = LayoutParams.TYPE_TOAST;
                }
                openWindowParams.format = PixelFormat.RGBA_8888;
                openWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                openWindowParams.width = FloatWindowOpen.viewWidth;
                openWindowParams.height = FloatWindowOpen.viewHeight;
            }
            windowManager.addView(openWindow, openWindowParams);
        }
    }

    /**
     * 将大悬浮窗从屏幕上移除。
     */
    public static void removeBigWindow(Context context) {
        if (openWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeViewImmediate(openWindow);
            openWindow = null;
            openWindowParams = null;
        }
    }

    /**
     * 将param设为空
     */
    public static void removeParams() {
        // Only the icon's params reference is cleared; an existing icon still holds the same
        // object through setParams, and createSmallWindow builds new params whenever it builds a
        // new icon.
        smallWindowParams = null;
    }

    /**
     * 是否有悬浮窗(包括小悬浮窗和大悬浮窗)显示在屏幕上。
     *
     * @return 有悬浮窗显示在桌面上返回true，没有的话返回false。
     */
    public static boolean isWindowShowing() {
        return smallWindow != null || openWindow != null;
    }

    /*    是否有打开悬浮窗显示在屏幕上。	 */
    public static boolean isOpenShow() {
        return openWindow != null;
    }

}
