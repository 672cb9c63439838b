/*
 * Adds to Animator the forward and backward links, the repeat flag and the completion check that
 * let animators be chained.
 */
package com.lge.gallery.vr.viewer.anim;

public interface CompositeAnimator extends Animator {
    CompositeAnimator setNext(CompositeAnimator next);
    void setRepeatable(boolean repeat);
    CompositeAnimator getNext();
    CompositeAnimator getPrevious();
    void setPrevious(CompositeAnimator previous);
    boolean hasNext();
    boolean hasPrevious();
    boolean hasApplied();
    Animator getAnimator();
}
