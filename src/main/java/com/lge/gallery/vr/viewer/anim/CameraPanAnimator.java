/*
 * Turns the camera steadily in yaw by a fixed step per applyPosition call, with a 96-second linear
 * timeline deciding whether it is running.
 */
package com.lge.gallery.vr.viewer.anim;

import android.view.animation.LinearInterpolator;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

public class CameraPanAnimator extends CameraAnimator {

    private static final float INCREMENTAL_DEGREE = 0.08f;
    private static final float MAX_DEGREE = 1f;
    private float mCurrentYaw;

    public CameraPanAnimator() {
        this(new LongtermYawAnimator());
    }

    public CameraPanAnimator(Animator animator) {
        super(animator);
    }

    @Override
    public void applyPosition(SphericalPositionProvider posProvider, long currTime) {
        // The first call, with nothing started, only arms a 0-to-360 timeline; later calls step
        // the yaw. getInterpolation must still be called although its value is unused, because
        // that call disarms the timeline once 96 s have passed. A repeating node then restarts
        // here, while a non-repeating one keeps stepping through hasApplied.
        if (isAnimating() || hasApplied()) {
            getInterpolation(currTime);
            if (USE_INCREMENTAL_MODE) {
                // Fixed 0.08 per call, so the speed follows the call rate: 60 calls a second add
                // 4.8 a second.
                posProvider.addYaw(INCREMENTAL_DEGREE);
            }
        } else {
            setStartTime(0, 360, currTime);
        }
        super.applyPosition(posProvider, currTime);
    }

    private static class LongtermYawAnimator extends BaseAnimator {
        public LongtermYawAnimator() {
            super(new LinearInterpolator(), 96 * 1000);
        }
    }
}
