/*
 * Wraps one Animator and links such wrappers into a doubly linked chain, passing every Animator
 * call straight to the wrapped instance. setNext also sets the back link on the new node, and
 * setRepeatable hands its flag on down the chain. hasApplied reports whether a non-repeating node
 * has run its timeline through.
 */
package com.lge.gallery.vr.viewer.anim;

public class BasicCompositeAnimator implements CompositeAnimator {

    private CompositeAnimator mNext;
    private CompositeAnimator mPrevious;
    private boolean mIsRepeateMode;
    private boolean mHasEverBeenStarted;
    private Animator mAnimator;

    public BasicCompositeAnimator(Animator animator) {
        mAnimator = animator;
    }

    /**
     * Returns the new node so that a chain can be built in one expression, as
     * a.setNext(b).setNext(c); any earlier next node is replaced as the forward link.
     */
    public synchronized CompositeAnimator setNext(CompositeAnimator next) {
        mNext = next;
        mNext.setPrevious(this);

        return mNext;
    }

    public synchronized void setPrevious(CompositeAnimator previous) {
        mPrevious = previous;
    }

    public synchronized CompositeAnimator getNext() {
        return mNext;
    }

    public synchronized boolean hasNext() {
        return mNext != null;
    }

    public synchronized boolean hasPrevious() {
        return mPrevious != null;
    }

    public synchronized CompositeAnimator getPrevious() {
        return mPrevious;
    }

    /**
     * Passes the flag on to the next node, so calling this on the head reaches the rest of the
     * chain through each node's own setRepeatable.
     */
    public void setRepeatable(boolean repeat) {
        mIsRepeateMode = repeat;

        if (hasNext()) {
            getNext().setRepeatable(repeat);
        }
    }
    public Animator getAnimator() {
        return mAnimator;
    }

    /**
     * True only for a non-repeating node that has been started at least once and whose timeline is
     * no longer running.
     */
    public boolean hasApplied() {
        return !mIsRepeateMode && mHasEverBeenStarted && !isAnimating();
    }

    private CompositeAnimator findLeafNode() {
        CompositeAnimator result = this;

        while (result.hasNext()) {
            result = result.getNext();
        }

        return result;
    }

    private CompositeAnimator findRootNode() {
        CompositeAnimator result = this;

        while (result.hasPrevious()) {
            result = result.getPrevious();
        }

        return result;
    }

    @Override
    public void setStartTime(float startPos, float endPos, long startTime) {
        mAnimator.setStartTime(startPos, endPos, startTime);
        // Set after delegating and never cleared in this class, so a node stopped with
        // stopAnimation still counts as started for hasApplied.
        mHasEverBeenStarted = true;
    }

    @Override
    public void stopAnimation() {
        mAnimator.stopAnimation();
    }

    @Override
    public float getInterpolation(long currTime) {
        return mAnimator.getInterpolation(currTime);
    }

    @Override
    public boolean isAnimating() {
        return mAnimator.isAnimating();
    }
}
