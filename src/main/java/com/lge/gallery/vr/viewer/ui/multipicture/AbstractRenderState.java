/*
 * Holds what every render state shares: the shown image index, the index being faded toward, and
 * progress, the shown image's opacity from 0 to 1.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

public abstract class AbstractRenderState implements RenderState {

    protected int mCurrentIndex;
    protected int mNextIndex;
    protected int mTotal;

    protected float mProgress;

    /**
     * Degrees: fades happen within 90 degrees of a full 360-degree turn.
     */
    protected static final float THESHOLD = 90;
    protected static final float BOUNDARY = 270;
    protected static final float SPHERE_DEGREE = 360;

    public AbstractRenderState(int totalCount) {
        mTotal = totalCount;
    }

    @Override
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    public int getNextIndex() {
        return mNextIndex;
    }

    @Override
    public float getCurrentProgress() {
        return mProgress;
    }
}
