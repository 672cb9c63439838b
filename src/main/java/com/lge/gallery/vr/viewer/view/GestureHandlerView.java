/*
 * Turns raw touch events into gesture callbacks for any number of listeners. Each event goes first
 * to a ScaleGestureDetector, then to a GestureDetector, whose callbacks the inner Dispatcher and
 * ScaleDispatcher fan out to every registered listener. On top of the detectors the view tracks
 * two holds itself: a one-finger hold that starts with a long press and ends on ACTION_UP or
 * ACTION_CANCEL, and a two-finger long press run by a delayed Runnable that an extra finger, a
 * lifted finger or a pinch cancels.
 */
package com.lge.gallery.vr.viewer.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GL ES 2 surface that hands its touch events to the registered gesture and scale listeners.
 * Listeners may be registered from any thread. Scrolls and flings are not passed on while a pinch
 * is in progress.
 */
public class GestureHandlerView extends GLSurfaceView {
    private static final String TAG = "GestureHandlerView";

    /**
     * Copy-on-write lists let listeners be added or removed, even from inside a callback, while a
     * dispatch loop iterates over a snapshot.
     */
    private final List<HoldHandleableGestureListener> mGestureListeners =
            new CopyOnWriteArrayList<>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> mScaleListeners =
            new CopyOnWriteArrayList<>();
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Set by onLongPress and cleared on the final lift or cancel, so onHoldFinished follows
     * onHoldStarted, and only once.
     */
    private boolean mIsHolding;

    /**
     * Posted through the view's handler, so it runs on the UI thread like the other callbacks.
     */
    private final Runnable mTwoFingerLongPress = new Runnable() {
        @Override
        public void run() {
            for (HoldHandleableGestureListener listener : mGestureListeners) {
                listener.onTwoFingerLongPress();
            }
        }
    };

    public GestureHandlerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // GLSurfaceView only honours the client version when it is set before a renderer.
        setEGLContextClientVersion(2);
        mGestureDetector = new GestureDetector(context, new Dispatcher());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleDispatcher());
    }

    public int getViewWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }

    public void registerGestureListener(HoldHandleableGestureListener listener) {
        // Duplicates are ignored, so a listener registered twice still hears each event once.
        if (!mGestureListeners.contains(listener)) {
            mGestureListeners.add(listener);
        }
    }

    public void unregisterGestureListener(HoldHandleableGestureListener listener) {
        mGestureListeners.remove(listener);
    }

    public void registerScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        if (!mScaleListeners.contains(listener)) {
            mScaleListeners.add(listener);
        }
    }

    public void unregisterScaleGestureListener(
            ScaleGestureDetector.OnScaleGestureListener listener) {
        mScaleListeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees the event first, so isInProgress is already current when the
        // gesture detector calls onScroll or onFling for the same event.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // getActionMasked strips the pointer index that POINTER_DOWN and POINTER_UP carry in the
        // action value.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts the timer, counted from its own down event; a
                // third finger cancels it, so three fingers never count as a two-finger long
                // press.
                if (event.getPointerCount() == 2) {
                    postDelayed(mTwoFingerLongPress, ViewConfiguration.getLongPressTimeout());
                } else {
                    removeCallbacks(mTwoFingerLongPress);
                }
                break;
            // Lifting either of two fingers before the timeout cancels the two-finger long press.
            case MotionEvent.ACTION_POINTER_UP:
                removeCallbacks(mTwoFingerLongPress);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mTwoFingerLongPress);
                if (mIsHolding) {
                    mIsHolding = false;
                    for (HoldHandleableGestureListener listener : mGestureListeners) {
                        listener.onHoldFinished();
                    }
                }
                break;
            default:
                break;
        }
        // Always consumes the event; returning false on ACTION_DOWN would keep the rest of the
        // gesture from reaching this view.
        return true;
    }

    /**
     * Passes each gesture to every registered listener; a gesture counts as handled when any
     * listener handles it.
     */
    private class Dispatcher extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            boolean handled = false;
            for (HoldHandleableGestureListener listener : mGestureListeners) {
                // |= does not short-circuit, so every listener is called even after one has
                // handled the event.
                handled |= listener.onDown(e);
            }
            return handled;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            for (HoldHandleableGestureListener listener : mGestureListeners) {
                listener.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean handled = false;
            for (HoldHandleableGestureListener listener : mGestureListeners) {
                handled |= listener.onSingleTapUp(e);
            }
            return handled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean handled = false;
            for (HoldHandleableGestureListener listener : mGestureListeners) {
                handled |= listener.onSingleTapConfirmed(e);
            }
            return handled;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean handled = false;
            for (HoldHandleableGestureListener listener : mGestureListeners) {
                handled |= listener.onDoubleTap(e);
            }
            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = false;
            // While a pinch runs, scrolls and flings reach no listener and count as unhandled.
            if (!mScaleDetector.isInProgress()) {
                for (HoldHandleableGestureListener listener : mGestureListeners) {
                    handled |= listener.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return handled;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            if (!mScaleDetector.isInProgress()) {
                for (HoldHandleableGestureListener listener : mGestureListeners) {
                    handled |= listener.onFling(e1, e2, velocityX, velocityY);
                }
            }
            return handled;
        }

        /**
         * A long press is also the start of a hold, which lasts until the finger lifts.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            mIsHolding = true;
            // Each listener gets onLongPress and then onHoldStarted before the next listener is
            // called.
            for (HoldHandleableGestureListener listener : mGestureListeners) {
                listener.onLongPress(e);
                listener.onHoldStarted();
            }
        }
    }

    private class ScaleDispatcher implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean handled = false;
            for (ScaleGestureDetector.OnScaleGestureListener listener : mScaleListeners) {
                // If no listener handles a scale step, ScaleGestureDetector keeps accumulating the
                // change until one does.
                handled |= listener.onScale(detector);
            }
            return handled;
        }

        /**
         * Fingers that start pinching are no two-finger long press.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            removeCallbacks(mTwoFingerLongPress);
            for (ScaleGestureDetector.OnScaleGestureListener listener : mScaleListeners) {
                listener.onScaleBegin(detector);
            }
            // The listeners' answers are ignored; the pinch always begins.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            for (ScaleGestureDetector.OnScaleGestureListener listener : mScaleListeners) {
                listener.onScaleEnd(detector);
            }
        }
    }
}
