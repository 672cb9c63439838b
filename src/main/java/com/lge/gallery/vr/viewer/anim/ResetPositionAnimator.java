/*
 * A 400 ms timeline eased by AccelerateDecelerateInterpolator, slow at both ends and fastest in
 * the middle.
 */
package com.lge.gallery.vr.viewer.anim;

import android.view.animation.AccelerateDecelerateInterpolator;

public class ResetPositionAnimator extends BaseAnimator {
    public ResetPositionAnimator() {
        super(new AccelerateDecelerateInterpolator(), ANIM_TIME);
    }

    private static final long ANIM_TIME = 400;
}
