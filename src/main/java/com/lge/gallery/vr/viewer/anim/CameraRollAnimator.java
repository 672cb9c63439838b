/*
 * Rocks the camera's roll back and forth between -2 and 2 in steps of 0.01, one per applyPosition
 * call. A 10-second linear timeline gates the stepping in the same way as in the pan node.
 */
package com.lge.gallery.vr.viewer.anim;

import android.view.animation.LinearInterpolator;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

public class CameraRollAnimator extends CameraAnimator {

    public CameraRollAnimator() {
        this(new LongtermRollAnimator());
    }
    private static final float MAX_ROLL = 2;
    private static final float INCREMENTAL = 0.01f;

    public CameraRollAnimator(Animator animator) {
        super(animator);
    }

    /**
     * Starts false, so the first step lowers the roll; it flips only when the roll leaves the
     * range.
     */
    private boolean mIsFoward;
    @Override
    public void applyPosition(SphericalPositionProvider posProvider, long currTime) {
        if (isAnimating() || hasApplied()) {
            getInterpolation(currTime);
            if (USE_INCREMENTAL_MODE) {
                // A roll of 2.005 switches the direction backwards. Steps of -0.01 then continue
                // until the roll drops below -2, where it switches forwards again; inside the
                // range the last direction is kept.
                if (posProvider.getCamera().getRoll() > MAX_ROLL) {
                    mIsFoward = false;
                } else if (posProvider.getCamera().getRoll() < -MAX_ROLL) {
                    mIsFoward = true;
                }
                posProvider.addRoll(mIsFoward ?INCREMENTAL : -INCREMENTAL);
            }
        } else {
            // The 0-to-100 target only gives the timeline a range to run over; the stepping
            // ignores the interpolated value.
            setStartTime(0, 100, currTime);
        }
        super.applyPosition(posProvider, currTime);

    }

    private static class LongtermRollAnimator extends BaseAnimator {
        public LongtermRollAnimator() {
            super(new LinearInterpolator(), 10 * 1000);
        }
    }

}
