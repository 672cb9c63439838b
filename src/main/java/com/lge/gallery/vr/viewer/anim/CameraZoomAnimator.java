/*
 * Moves the camera distance by a fixed step per call. Each 20-second timeline begins with a pause,
 * and the direction reverses every time the timeline is restarted.
 */
package com.lge.gallery.vr.viewer.anim;

import android.view.animation.LinearInterpolator;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

public class CameraZoomAnimator extends CameraAnimator {

    public CameraZoomAnimator() {
        this(new LongtermZoomAnimator());
    }

    private static final float MAX_ANIMATION_TARGET = 100;
    private static final float INCREMENTAL = 0.3f;
    private static final float STAY_TIME = 20;

    public CameraZoomAnimator(Animator animator) {
        super(animator);
    }

    private float mCurrentFactor;
    private boolean mIsZoomIn;
    @Override
    public void applyPosition(SphericalPositionProvider posProvider, long currTime) {
        if (isAnimating() || hasApplied()) {
           // The interpolated value, not the elapsed time, is compared here. A linear 0-to-100 run
           // over 20 s passes 20 after 4 s; the sentinel returned early in the run or after its
           // end is below 20, so no step happens then.
           if (getInterpolation(currTime) > STAY_TIME) {
                if (USE_INCREMENTAL_MODE) {
                    posProvider.computeDistance(mIsZoomIn ? -INCREMENTAL : INCREMENTAL);
                }
            }
        } else {
            setStartTime(0, MAX_ANIMATION_TARGET, currTime);
            // Toggled on every start, so the first run uses negative steps and a repeating chain
            // alternates direction on each run.
            mIsZoomIn = !mIsZoomIn;
        }
        super.applyPosition(posProvider, currTime);
    }

    private static class LongtermZoomAnimator extends BaseAnimator {
        public LongtermZoomAnimator() {
            super(new LinearInterpolator(), 20 * 1000);
        }
    }

}
