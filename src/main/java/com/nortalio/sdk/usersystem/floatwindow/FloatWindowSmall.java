/*
 * Draws the small draggable floating icon and manages its idle docking. The constructor inflates
 * the layout, stores its declared size in the static fields read by FloatWindowManager, and
 * schedules docking for 5000 ms later. FloatWindowManager then calls setParams, and mParams has to
 * be set before that task or any touch runs. Docking shrinks the icon, snaps it to the nearer
 * screen edge and dims it. Dragging expands the icon and cancels docking, and a tap toggles the
 * panel through openBigWindow.
 */
package com.nortalio.sdk.usersystem.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nortalio.sdk.core.GBSdkAPI;

import java.lang.reflect.Field;

/**
 * 小悬浮窗
 */
public class FloatWindowSmall extends LinearLayout {

    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * This is the same object FloatWindowManager added the window with; every move, resize and
     * snap edits it in place and then passes it to updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 小悬浮窗的宽度
     */
    private static final int SMALL_WIDTH = 150;

    /**
     * 大悬浮窗的宽度
     */
    private static final int BIG_WIDTH = 540;

    /**
     * 上下边距
     */
    private static final int HEIGHT_OFFEST = 100;

    /**
     * 水平边距
     */
    private static final int WIDTH_OFFEST = 10;

    private View mView;

    private int mScreenWith;

    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /* 记录本Activity 以便用来转场 */
    private Activity mActivity;

    /**
     * 小悬浮窗的构造函数
     *
     * @param context 必须为Activity.
     */
    public FloatWindowSmall(Context context) {
        super(context);
        isStopUpdate = false;
        mActivity = (Activity) context;
        windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        mHandler = new Handler();
        LayoutInflater.from(context).inflate(getResources().getIdentifier("game_boss_float_close", "layout", context.getPackageName()), this);
        mView = findViewById(getResources().getIdentifier("gb_float_close_layout", "id", context.getPackageName()));
        viewWidth = mView.getLayoutParams().width;
        viewHeight = mView.getLayoutParams().height;
        mHandler.postDelayed(mRunnable, 5000);
        mScreenWith = windowManager.getDefaultDisplay().getWidth();
        // Image index 0 is used for the expanded icon, 2 for the left-docked icon and 1 for the
        // right-docked icon.
        mView.setBackgroundResource(GBSdkAPI.getInstance().getPicName(0));
    }

    /**
     * 调整浮标宽度
     *
     * @param isSelect true为展开尺寸，false为贴边收起尺寸
     */
    private void editViewSize(boolean isSelect) {
        LinearLayout.LayoutParams temp = (LayoutParams) mView.getLayoutParams();
        if (isSelect) {
            final int width = 30*3;
            temp.width = width;
            mParams.width = width;
        } else {
            final int width = 15*3;
            temp.width = width;
            mParams.width = width;
        }
        mView.setLayoutParams(temp);
    }

    private Handler mHandler;
    /**
     * Set once the icon is being removed, so a docking task that still runs skips
     * updateViewLayout.
     */
    private boolean isStopUpdate = false;
    /* 闲置后将浮标收起并贴到屏幕边缘 */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            editViewSize(false);
            // Example on a 1080 px screen: x 400 is at most 540, so the icon snaps to x 0 with
            // image 2; x 700 snaps to x 1080 with image 1.
            if (mParams.x <= mScreenWith / 2) {
                mParams.x = 0;
                mView.setBackgroundResource(GBSdkAPI.getInstance().getPicName(2));

            } else {
                mParams.x = mScreenWith;
                mView.setBackgroundResource(GBSdkAPI.getInstance().getPicName(1));

            }

            mView.getBackground().setAlpha(100);
            if (!isStopUpdate) windowManager.updateViewLayout(FloatWindowSmall.this, mParams);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                editViewSize(true);
                mView.getBackground().setAlpha(255);

                mView.setBackgroundResource(GBSdkAPI.getInstance().getPicName(0));
                // Dragging cancels any pending docking; docking is posted again only when a drag
                // is released.
                mHandler.removeCallbacks(mRunnable);
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指离开屏幕时，若与按下位置的偏移都不超过10像素，则视为触发了单击事件。
                int xVariation = (int) (xInScreen - xDownInScreen);
                int yVariation = (int) (yInScreen - yDownInScreen);
                // isMoved becomes true when the finger moved more than 10 px on either axis. That
                // is a drag, so docking is rescheduled. Otherwise the tap toggles the big window.
                boolean isMoved = false;
                // Example: down at (100, 200) and up at (108, 195) give changes of 8 and -5, both
                // within 10, so the release counts as a tap.
                if (xVariation > 10 || xVariation < -10 || yVariation > 10 || yVariation < -10) {
                    isMoved = true;
                }
                if (!isMoved) {
                    openBigWindow();
                } else {
                    mHandler.postDelayed(mRunnable, 5000);
                }
                break;
            default:
                break;
        }
        // Returning true claims every event, so MOVE and UP keep arriving after DOWN.
        return true;
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Subtracting the finger's offset in the view keeps the same point of the icon under the
        // finger: finger x 500 with offset 20 gives x 480. While the panel is shown, the params
        // still change but the window does not move.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        if (!FloatWindowManager.isOpenShow()) {
            windowManager.updateViewLayout(this, mParams);
        }
    }

    /**
     * 切换大悬浮窗：已打开则关闭，否则在小悬浮窗旁打开。
     */
    private void openBigWindow() {
        // A tap closes an open panel and re-arms docking; otherwise it expands the icon, cancels
        // docking, clamps the icon's position and opens the panel beside it.
        if (FloatWindowManager.isOpenShow()) {
            FloatWindowManager.removeBigWindow(getContext());
            mHandler.postDelayed(mRunnable, 5000);
        } else {
            editViewSize(true);
            mView.getBackground().setAlpha(255);
            mHandler.removeCallbacks(mRunnable);
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            // Example with a 1080 px screen: the limit is 1080 - 540 - 150 = 390, so x 600 becomes
            // 1080 - 540 - 10 - 150 = 380.
            if (mParams.x >= (screenWidth - BIG_WIDTH) - SMALL_WIDTH) {
                mParams.x = (screenWidth - BIG_WIDTH) - WIDTH_OFFEST - SMALL_WIDTH;
            }
            if (mParams.y <= HEIGHT_OFFEST) {
                mParams.y = HEIGHT_OFFEST;
            } else if (mParams.y > screenHeight - HEIGHT_OFFEST) {
                mParams.y = screenHeight - HEIGHT_OFFEST;
            }
            // With a viewWidth of 90, x 380 becomes 380 - 90 - 100 = 190, and the icon window
            // moves there.
            mParams.x = mParams.x - FloatWindowSmall.viewWidth -  100;
            windowManager.updateViewLayout(this, mParams);
            // These later values only set the big window's position; the icon's params keep theirs.
            int x = mParams.x;
            if (x <= 0) {
                x = WIDTH_OFFEST;
            }

            // Continuing: x 190 becomes 175 and y 400 becomes 352, so createBigWindow receives 175
            // + 90 = 265 and 352 before applying its own offsets.
            x -= 15;
            int y = mParams.y - 48;
            if (mActivity != null)
                FloatWindowManager.createBigWindow(getContext(), x + FloatWindowSmall.viewWidth, y);
        }
    }

    /**
     * 用于获取状态栏的高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * Called after the window is removed or its add has failed; it cancels the pending docking and
     * sets the flag, so any docking run that still happens skips updateViewLayout.
     */
    public void removeFloatWindowSamll() {
        isStopUpdate = true;
        mHandler.removeCallbacks(mRunnable);
    }
}
