/*
 * Turns touch gestures into camera moves on the shared SphericalPositionProvider: drags rotate,
 * flings rotate lazily, and pinches and double taps change the distance. Each gesture callback
 * also forwards to an optional custom listener and asks the view to render. startListening and
 * stopListening attach and detach this object on the view as gesture and scale listener, but only
 * while enabled, so disabling goes through stopListening first.
 */
package com.lge.gallery.vr.viewer.controller;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.view.GestureHandlerView;
import com.lge.gallery.vr.viewer.view.HoldHandleableGestureListener;

public class GesturePositionController extends HoldHandleableGestureListener implements
        ScaleGestureDetector.OnScaleGestureListener, SensorController {

    private final SphericalPositionProvider mPositionProvider;
    private final GestureHandlerView mView;
    /**
     * May be null; every forwarding call checks it first.
     */
    private final HoldHandleableGestureListener mCustomListener;
    private SensorControllerListener mSensorListener;
    /**
     * Span seen at the previous scale step, so each step sends only the change since then.
     */
    private float mCurrentSpan;
    private boolean mIsScalePrevented;
    private boolean mIsEnabled = true;

    public GesturePositionController(GestureHandlerView view,
            SphericalPositionProvider positionProvider) {
        this(view, positionProvider, null);
    }

    public GesturePositionController(GestureHandlerView view,
            SphericalPositionProvider positionProvider, HoldHandleableGestureListener listener) {
        mView = view;
        mPositionProvider = positionProvider;
        mCustomListener = listener;
    }

    public void setScalePrevented(boolean prevented) {
        mIsScalePrevented = prevented;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // With a span of 300 at onScaleBegin followed by 320 and 310, the provider receives -20
        // and then 10, so spreading the fingers gives negative values. While scaling is prevented
        // the stored span is not updated, so lifting the block mid-pinch makes the next step cover
        // all change since the last update. True is returned in both cases.
        if (!mIsScalePrevented) {
            float span = detector.getCurrentSpan();
            mPositionProvider.computeDistance(mCurrentSpan - span);
            mCurrentSpan = span;
            mView.requestRender();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mCurrentSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Called on every touch-down before the custom listener runs, alongside the lazy provider
        // calls made from onFling and onDoubleTap.
        mPositionProvider.stopLazyComputation();
        if (mCustomListener != null) {
            mCustomListener.onDown(e);
        }
        mView.requestRender();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (mCustomListener != null) {
            mCustomListener.onShowPress(e);
        }
        mView.requestRender();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Only the custom listener decides whether the tap counts as handled; with no listener the
        // result is false.
        boolean isHandled = false;
        if (mCustomListener != null) {
            isHandled |= mCustomListener.onSingleTapUp(e);
        }
        mView.requestRender();
        return isHandled;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean isHandled = false;
        if (mCustomListener != null) {
            isHandled |= mCustomListener.onSingleTapConfirmed(e);
        }
        mView.requestRender();
        return isHandled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Passes the larger of width and height, so a 1080 by 1920 view gives 1920 in either
        // orientation.
        mPositionProvider.computeRotate(
                distanceX, distanceY, Math.max(mView.getViewWidth(), mView.getViewHeight()));
        if (mCustomListener != null) {
            mCustomListener.onScroll(e1, e2, distanceX, distanceY);
        }
        mView.requestRender();
        // Returns true whatever the custom listener does, so every drag is reported as consumed.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mCustomListener != null) {
            mCustomListener.onLongPress(e);
        }
        mView.requestRender();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mPositionProvider.computeRotateLazy(velocityX, velocityY);
        if (mCustomListener != null) {
            mCustomListener.onFling(e1, e2, velocityX, velocityY);
        }
        mView.requestRender();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (!mIsScalePrevented) {
            // Hands the provider the current uptime clock value rather than a distance.
            mPositionProvider.computeDistanceLazy(SystemClock.uptimeMillis());
            if (mCustomListener != null) {
                mCustomListener.onDoubleTap(e);
            }
            mView.requestRender();
        }
        // Returns true even when scaling is prevented, so a blocked double tap is still consumed.
        return true;
    }

    @Override
    public synchronized void startListening() {
        if (mIsEnabled) {
            mView.registerGestureListener(this);
            mView.registerScaleGestureListener(this);
            // Copied to a local so that the null check and the call use the same listener.
            // Gestures need no warm-up, so readiness is reported as soon as the listeners are
            // attached.
            SensorControllerListener listener = mSensorListener;
            if (listener != null) {
                listener.onSensorReady();
            }
        }
    }

    @Override
    public synchronized void stopListening() {
        if (mIsEnabled) {
            mView.unregisterGestureListener(this);
            mView.unregisterScaleGestureListener(this);
        }
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public synchronized void setEnable(boolean isEnabled) {
        if (isEnabled != mIsEnabled) {
            // Stops before clearing the flag, because stopListening does nothing once disabled.
            // Enabling again does not reattach; startListening has to be called afterwards.
            if (!isEnabled) {
                stopListening();
            }
            mIsEnabled = isEnabled;
        }
    }

    @Override
    public boolean isReady() {
        // Always true, matching the immediate onSensorReady in startListening.
        return true;
    }

    @Override
    public void setSensorListener(SensorControllerListener listener) {
        mSensorListener = listener;
    }

    /**
     * The hold callbacks only forward; unlike the other callbacks, they request no render.
     */
    @Override
    public void onHoldStarted() {
        if (mCustomListener != null) {
            mCustomListener.onHoldStarted();
        }
    }

    @Override
    public void onHoldFinished() {
        if (mCustomListener != null) {
            mCustomListener.onHoldFinished();
        }

    }

    @Override
    public void onTwoFingerLongPress() {
        if (mCustomListener != null) {
            mCustomListener.onTwoFingerLongPress();
        }
    }

}
