/*
 * Singleton listener for the floating icon that opens and closes a larger panel over the current
 * activity. onClick toggles between openBigView and closeBigView according to isOpen, and onRemove
 * closes the panel if it is showing. openBigView picks a scale from the screen density, builds a
 * FloatWindowOpen, places it a quarter of the way down the screen and centred horizontally, and
 * adds it to the activity's content frame. closeBigView removes it again.
 */
package com.nortalio.sdk.newFloatView;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowOpen;

public class GBFloatListener implements MagnetViewListener {
    private FrameLayout container;
    private WindowManager.LayoutParams mParams; //布局参数
    private static final GBFloatListener ourInstance = new GBFloatListener();
    private WindowManager windowManager;
    private FloatWindowOpen floatWindowOpen;
    private Boolean isOpen = false;


    public static GBFloatListener getInstance() {
        return ourInstance;
    }

    private GBFloatListener() {
    }

    @Override

    public void onRemove(FloatingMagnetView magnetView) {
        if (isOpen) closeBigView();
    }

    @Override
    public void onClick(FloatingMagnetView magnetView) {
        // Does nothing when GBSdkAPI has no activity, so the panel can be neither opened nor
        // closed then.
        if (GBSdkAPI.getInstance().mActivity != null) {
            windowManager = (WindowManager) GBSdkAPI.getInstance().mActivity.getSystemService(Context.WINDOW_SERVICE);
            if (isOpen) {
                closeBigView();
            } else {
                openBigView(magnetView);
            }

        }
    }

    /**
     * 通过资源类型和名称获取资源ID
     */
    private int getResId(Context mContext, String resType, String resourcename) {
        // Looks up the name in the GBSdkAPI activity's resources under the given context's
        // package; getIdentifier returns 0 when nothing matches.
        return GBSdkAPI.getInstance().mActivity.getResources().getIdentifier(resourcename, resType,
                mContext.getPackageName());
    }

    private void openBigView(FloatingMagnetView magnetView) {
        double scale = 3;
        DisplayMetrics dm = new DisplayMetrics();
        GBSdkAPI.getInstance().mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.d("CH_log", "dm.densityDpi : " + dm.densityDpi);
        // Maps density to a scale factor: 120–160 dpi gives 1.0, up to 240 gives 1.5, up to 320
        // gives 2.0, up to 480 gives 3.0 and up to 640 gives 4.0. Anything else falls back to 3.0,
        // so 420 dpi gives 3.0 and 100 dpi also gives 3.0.
        if (dm.densityDpi >= 120 && dm.densityDpi <= 160) {

            scale = 1.0;

        } else if (dm.densityDpi > 160 && dm.densityDpi <= 240) {

            scale = 1.5;

        } else if (dm.densityDpi > 240 && dm.densityDpi <= 320) {

            scale = 2.0;

        } else if (dm.densityDpi > 320 && dm.densityDpi <= 480) {

            scale = 3.0;

        } else if (dm.densityDpi > 480 && dm.densityDpi <= 640) {

            scale = 4.0;

        } else {

            scale = 3.0;

        }
        floatWindowOpen = new FloatWindowOpen(GBSdkAPI.getInstance().mActivity);
        FrameLayout.LayoutParams lp_ = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Places the panel's top edge at one quarter of the icon view's recorded screen height.
        lp_.topMargin = magnetView.mScreenHeight / 4;
        // Centers the panel using a 200-unit width times scale. Example: width 1080 and scale 3.0
        // give (1080 - 600) / 2 = 240 px.
        lp_.leftMargin = (magnetView.mScreenWidth - (int) (200 * scale)) / 2;
        floatWindowOpen.setLayoutParams(lp_);
        container = (FrameLayout) GBSdkAPI.getInstance().mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        container.addView(floatWindowOpen);
        isOpen = !isOpen;
    }

    public void closeBigView() {
        // The flag flips only when both views exist, so a close before any open leaves isOpen
        // unchanged.
        if (container != null && floatWindowOpen != null) {
            container.removeView(floatWindowOpen);
            isOpen = !isOpen;
        }
    }


}
