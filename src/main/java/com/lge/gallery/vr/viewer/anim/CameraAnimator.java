/*
 * Base for chain nodes that change the camera on each applyPosition call through a
 * SphericalPositionProvider.
 */
package com.lge.gallery.vr.viewer.anim;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

public abstract class CameraAnimator extends BasicCompositeAnimator {

    /**
     * Subclasses apply their per-call increments only while this constant is true.
     */
    protected static final boolean USE_INCREMENTAL_MODE = true;

    public CameraAnimator(Animator animator) {
        super(animator);
    }

     /**
      * Passes the call on only when the next node is also a CameraAnimator. Subclasses call this
      * after their own step, so every camera node reachable by forward links advances once per
      * call.
      */
     public void applyPosition(SphericalPositionProvider posProvider, long currTime) {
        if (hasNext()) {
            CompositeAnimator nextAnimation = getNext();
            if (nextAnimation instanceof CameraAnimator) {
                ((CameraAnimator) nextAnimation).applyPosition(posProvider, currTime);
            }
        }
    }

}
