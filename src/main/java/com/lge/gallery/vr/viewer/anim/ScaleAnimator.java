/*
 * Supplies BaseAnimator with a decelerating interpolator and a fixed duration; all timing and
 * value logic is inherited.
 */
package com.lge.gallery.vr.viewer.anim;

import android.view.animation.DecelerateInterpolator;

/**
 * Eases out over 300 ms; drives the double-tap zoom from the current distance to the target one.
 * Like every BaseAnimator it returns ANIM_NOT_NEEDED (-1000) when there is no distance to apply.
 */
public class ScaleAnimator extends BaseAnimator {
    private static final long ANIM_TIME = 300;

    public ScaleAnimator() {
        super(new DecelerateInterpolator(), ANIM_TIME);
    }
}
