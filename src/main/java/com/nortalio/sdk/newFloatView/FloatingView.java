/*
 * Keeps one floating button for the whole process and places it on an activity's content frame.
 * add() and attach() can come in either order: add sets mAdded, attach stores a weak reference to
 * the content frame, and whichever call finds both present runs putOn. putOn builds the view on
 * first use and moves it into that frame. remove() clears both and detaches the view, so showing
 * it again needs add() plus a fresh attach().
 */
package com.nortalio.sdk.newFloatView;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Holds the one floating button ({@link EnFloatingView}). {@link #add()} asks for it,
 * {@link #attach(Activity)} puts it on that activity's content view, {@link #remove()} takes it off
 * and forgets it, telling the listener.
 */
public class FloatingView {

    private static final FloatingView ourInstance = new FloatingView();

    private EnFloatingView mEnFloatingView;
    /**
     * Weak, so this process-wide object does not keep a finished activity's views from being
     * collected.
     */
    private WeakReference<FrameLayout> mContainer;
    private MagnetViewListener mListener;
    private boolean mAdded;

    public static FloatingView get() {
        return ourInstance;
    }

    private FloatingView() {
    }

    public FloatingView add() {
        mAdded = true;
        FrameLayout container = getContainer();
        if (container != null) {
            putOn(container);
        }
        return this;
    }

    public FloatingView remove() {
        mAdded = false;
        // 下次 add() 要等 attach() 给出新的界面
        mContainer = null;
        // The field is cleared before the listener is told, so a later putOn builds a new view.
        EnFloatingView view = mEnFloatingView;
        mEnFloatingView = null;
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (mListener != null) {
                mListener.onRemove(view);
            }
        }
        return this;
    }

    public FloatingView listener(MagnetViewListener listener) {
        mListener = listener;
        if (mEnFloatingView != null) {
            mEnFloatingView.setMagnetViewListener(listener);
        }
        return this;
    }

    public FloatingView attach(Activity activity) {
        FrameLayout container = (FrameLayout) activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        mContainer = new WeakReference<>(container);
        if (mAdded) {
            putOn(container);
        }
        return this;
    }

    private FrameLayout getContainer() {
        return mContainer == null ? null : mContainer.get();
    }

    private void putOn(FrameLayout container) {
        if (mEnFloatingView == null) {
            mEnFloatingView = new EnFloatingView(container.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 初始位置：左边缘，屏幕高度的三分之一处
            params.gravity = Gravity.TOP | Gravity.START;
            params.leftMargin = FloatingMagnetView.MARGIN_EDGE;
            // The view has no parent yet, so this is a third of the display height, e.g. 1920 / 3
            // = 640.
            params.topMargin = mEnFloatingView.mScreenHeight / 3;
            mEnFloatingView.setLayoutParams(params);
            mEnFloatingView.setMagnetViewListener(mListener);
        }
        // Attaching the same activity again leaves the view where it is.
        if (mEnFloatingView.getParent() == container) {
            return;
        }
        // A view can have only one parent, so it is taken out of the older frame first.
        if (mEnFloatingView.getParent() != null) {
            ((ViewGroup) mEnFloatingView.getParent()).removeView(mEnFloatingView);
        }
        container.addView(mEnFloatingView);
    }
}
