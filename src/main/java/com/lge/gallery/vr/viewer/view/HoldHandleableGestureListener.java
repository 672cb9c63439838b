/*
 * Extends the plain gesture callbacks with three hold hooks that GestureHandlerView calls:
 * onHoldStarted right after onLongPress, and onHoldFinished on the lift or cancel.
 */
package com.lge.gallery.vr.viewer.view;

import android.view.GestureDetector;

/**
 * A gesture listener that also hears about holds: one finger kept still past the long-press
 * timeout until it lifts, and two fingers kept down that long without pinching. Every callback
 * does nothing unless overridden.
 */
public abstract class HoldHandleableGestureListener extends GestureDetector.SimpleOnGestureListener {

    public void onHoldStarted() {
    }

    public void onHoldFinished() {
    }

    public void onTwoFingerLongPress() {
    }
}
