/*
 * Offers static frame-timing and touch hooks that do nothing: onDrawFrame returns its argument
 * unchanged, and onTouchEvent ignores its event and view.
 */
package com.lge.gallery.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the vendor's touch smoothing hook of the GL root view: a pass-through. The frame
 * time is returned unchanged, so the root view keeps its own frame pacing, and touches are not
 * altered.
 */
public class LGSmoothingTouch {

    private LGSmoothingTouch() {
    }

    public static long onDrawFrame(long lastDrawFinishTime) {
        return lastDrawFinishTime;
    }

    public static void onTouchEvent(MotionEvent event, View view) {
    }
}
