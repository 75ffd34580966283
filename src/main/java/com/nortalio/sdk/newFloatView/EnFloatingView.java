/*
 * Floating icon view that fades to 30% opacity after five seconds without a touch and returns to
 * full opacity on any touch. The constructor inflates the layout, sets the icon from GBSdkAPI and
 * starts the fade timer. onTouchEvent restarts that timer on every event and records the press
 * time, which isOnClickEvent uses to tell a tap from a longer press.
 */
package com.nortalio.sdk.newFloatView;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;

public class EnFloatingView extends FloatingMagnetView {
    private final ImageView mIcon;

    /**
     * 触摸到可以响应点击事件的最长时间（毫秒）
     */
    private static final int TOUCH_TIME_THRESHOLD = 150;

    /**
     * 记录按钮被按下时的时间
     */
    private long mLastTouchDownTime;

    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("CH_logs", "0.3");
            setAlpha(0.3f);
        }
    };


    public EnFloatingView(@NonNull Context context) {
        super(context, null);
        inflate(context, R.layout.en_floating_view, this);
        mIcon = (ImageView) findViewById(R.id.icon);
        //初始化图标
        mIcon.setImageResource(GBSdkAPI.getInstance().getPicName(0));
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 5000);
    }

    public void setIconImage(@DrawableRes int resId) {
        mIcon.setImageResource(resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Cancels the pending fade before posting a new one, so repeated touches leave only one
        // fade queued.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 5000);
        if (event == null) {
            return true;
        }
        setAlpha(1f);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                isOnClickEvent();
                break;
        }
        return true;
    }

    /**
     * 是否为OnClick事件
     */
    @Override
    protected boolean isOnClickEvent() {
        // A release counts as a click only if it comes under 150 ms after the press. For example,
        // a press at 1000 and a check at 1120 gives 120, a click, while a check at 1200 gives 200,
        // not a click.
        if (System.currentTimeMillis() - mLastTouchDownTime < TOUCH_TIME_THRESHOLD) {
            return true;
        }
        return false;
    }

}
