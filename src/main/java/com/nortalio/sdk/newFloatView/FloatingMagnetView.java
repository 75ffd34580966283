/*
 * Makes a view draggable and magnetic to the side edges. On ACTION_DOWN, onTouchEvent records
 * where the finger and the view were. On each ACTION_MOVE it moves the view by the finger's total
 * offset. On ACTION_UP it starts a MoveToEdge slide and, if the finger never passed the touch
 * slop, hands the tap to dealClickEvent. The slide is a Runnable re-posted on a main-thread
 * Handler until 400 ms have passed; stopMoving cancels it before a new touch, a new slide or
 * detachment.
 */
package com.nortalio.sdk.newFloatView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A view that follows the finger while it is dragged and, when let go, slides back to the nearer
 * side edge of the screen. A tap (as {@link #isOnClickEvent()} decides) is told to the
 * {@link MagnetViewListener}.
 */
public class FloatingMagnetView extends FrameLayout {

    /**
     * 贴边时与屏幕边缘的距离（像素）
     */
    public static final int MARGIN_EDGE = 13;

    /**
     * 回到边缘所用的时间（毫秒）
     */
    private static final int MOVE_DURATION = 400;

    protected MagnetViewListener mMagnetViewListener;
    /**
     * Size of the parent, or of the display when the parent has no size yet; refreshed at
     * construction and on every ACTION_DOWN.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;

    /* 按下时手指在屏幕上的位置，以及当时本 View 的位置 */
    private float mOriginalRawX;
    private float mOriginalRawY;
    private float mOriginalX;
    private float mOriginalY;
    /**
     * Set once the finger passes mTouchSlop and kept until the next ACTION_DOWN, so a drag that
     * comes back to its start is still not a tap.
     */
    private boolean mMoved;
    private final int mTouchSlop;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The one slide in progress, or null when none is pending.
     */
    private MoveToEdge mMoveToEdge;

    public FloatingMagnetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingMagnetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        updateSize();
    }

    public void setMagnetViewListener(MagnetViewListener magnetViewListener) {
        this.mMagnetViewListener = magnetViewListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancel a running slide so it does not keep moving the view under the finger.
                stopMoving();
                updateSize();
                mMoved = false;
                mOriginalX = getX();
                mOriginalY = getY();
                // Raw screen coordinates, so the measured offset does not change as the view
                // itself moves under the finger.
                mOriginalRawX = event.getRawX();
                mOriginalRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mOriginalRawX;
                float dy = event.getRawY() - mOriginalRawY;
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                }
                setX(mOriginalX + dx);
                // 上下不拖出屏幕
                setY(Math.max(0, Math.min(mOriginalY + dy, mScreenHeight - getHeight())));
                break;
            case MotionEvent.ACTION_UP:
                moveToEdge();
                if (isOnClickEvent()) {
                    dealClickEvent();
                }
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the MOVE and UP events coming to this
        // view.
        return true;
    }

    /**
     * 是否为OnClick事件：默认为手指没有明显移动
     */
    protected boolean isOnClickEvent() {
        return !mMoved;
    }

    protected void dealClickEvent() {
        if (mMagnetViewListener != null) {
            mMagnetViewListener.onClick(this);
        }
    }

    /**
     * 屏幕（或放置本 View 的容器）的尺寸
     */
    protected void updateSize() {
        View parent = (View) getParent();
        // Before layout the parent reports zero size, and in the constructor there is no parent at
        // all.
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            mScreenWidth = parent.getWidth();
            mScreenHeight = parent.getHeight();
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        }
    }

    /**
     * 靠近哪边就回到哪边
     */
    public void moveToEdge() {
        float middle = mScreenWidth / 2f;
        float centerX = getX() + getWidth() / 2f;
        // E.g. screen width 1080, view width 100, x 600: the centre 650 is past 540, so destX is
        // 1080 - 100 - 13 = 967.
        float destX = centerX < middle ? MARGIN_EDGE : mScreenWidth - getWidth() - MARGIN_EDGE;
        stopMoving();
        mMoveToEdge = new MoveToEdge(destX);
        mHandler.post(mMoveToEdge);
    }

    private void stopMoving() {
        if (mMoveToEdge != null) {
            mHandler.removeCallbacks(mMoveToEdge);
            mMoveToEdge = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending step so the handler stops moving a detached view.
        stopMoving();
    }

    /* 逐帧把 View 移到目标横坐标 */
    private class MoveToEdge implements Runnable {
        private final float destX;
        private final float startX;
        private final long startTime;

        MoveToEdge(float destX) {
            this.destX = destX;
            this.startX = getX();
            this.startTime = SystemClock.uptimeMillis();
        }

        @Override
        public void run() {
            // Linear in time: with startX 600 and destX 967, after 200 ms progress is 0.5 and x is
            // 783.5; the cap at 1 makes the last step land exactly on destX.
            float progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) MOVE_DURATION);
            setX(startX + (destX - startX) * progress);
            if (progress < 1f) {
                mHandler.postDelayed(this, 16);
            } else {
                mMoveToEdge = null;
            }
        }
    }
}
