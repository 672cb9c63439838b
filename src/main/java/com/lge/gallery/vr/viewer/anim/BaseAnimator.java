/*
 * Maps elapsed time onto a position between a start value and an end value over a fixed-length
 * timeline, shaped by an Android Interpolator. setStartTime arms the timeline, getInterpolation
 * reports the position and ends the run once the duration has passed, and stopAnimation disarms
 * it; ANIM_NOT_NEEDED in the start-time field marks the idle state.
 */
package com.lge.gallery.vr.viewer.anim;

import android.view.animation.Interpolator;

public abstract class BaseAnimator implements Animator {

    /**
     * Serves both as the idle start time and as the value getInterpolation returns when it has no
     * position to report.
     */
    public static final long ANIM_NOT_NEEDED = -1000;
    private final Interpolator mInterpolator;
    private final long mAnimationTime;
    private float mStartPos, mEndPos;
    private long mStartTime = ANIM_NOT_NEEDED;
    private float mCurrentPos;

    public BaseAnimator(Interpolator interpolator, long animationTime) {
        mInterpolator = interpolator;
        mAnimationTime = animationTime;
    }

    @Override
    public void setStartTime(float startPos, float endPos, long startTime) {
        mStartTime = startTime;
        mStartPos = startPos;
        mEndPos = endPos;
    }

    @Override
    public void stopAnimation() {
        mStartTime = ANIM_NOT_NEEDED;
        mStartPos = 0;
        mEndPos = 0;
    }

    @Override
    public float getInterpolation(long currTime) {
        if (mStartTime != ANIM_NOT_NEEDED) {
            final float delta = currTime - mStartTime;
            // Fraction of the duration elapsed. With a 400 ms duration, a start at 1000 and
            // currTime 1200 give 0.5, so a linear 0-to-100 run reports 50.
            final float timePeriod = delta / mAnimationTime;
            if (Float.compare(timePeriod, 0f) == 0) {
                return mStartPos;
            }
            // Reaching the end, or a clock earlier than the start, disarms the timeline before
            // returning the end value, so isAnimating turns false on this same call.
            if (Float.compare(timePeriod, 0f) < 0 || Float.compare(timePeriod, 1f) >= 0) {
                mStartTime = ANIM_NOT_NEEDED;
                return mEndPos;
            }
            // Fractions between 0 and 0.015 fall through to the sentinel; for a 400 ms run, that
            // is the first 6 ms.
            if (Float.compare(timePeriod, 0.015f) >= 0) {
                mCurrentPos = mStartPos
                        + ((mEndPos - mStartPos) * mInterpolator.getInterpolation(timePeriod));
                return mCurrentPos;
            }
        }
        // Not started, or too early in the animation to report a position.
        return ANIM_NOT_NEEDED;
    }

    @Override
    public boolean isAnimating() {
        return mStartTime != ANIM_NOT_NEEDED;
    }
}
