/*
 * A 20 ms linear timeline; each elapsed millisecond moves it 5 percent of the way.
 */
package com.lge.gallery.vr.viewer.anim;

import android.view.animation.LinearInterpolator;

public class ScrollAnimator extends BaseAnimator {
    private static final long ANIM_TIME = 20;
    public ScrollAnimator() {
        super(new LinearInterpolator(), ANIM_TIME);
    }
}
