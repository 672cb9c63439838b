/*
 * A contract with no state of its own: setStartTime begins a run from startPos to endPos, and
 * getInterpolation is then polled with the current time.
 */
package com.lge.gallery.vr.viewer.anim;

/**
 * Maps time onto a position between a start and an end value. getInterpolation returns
 * BaseAnimator.ANIM_NOT_NEEDED (-1000) when there is no position to apply.
 */
public interface Animator {

    void setStartTime(float startPos, float endPos, long startTime);

    void stopAnimation();

    float getInterpolation(long currTime);

    boolean isAnimating();
}
