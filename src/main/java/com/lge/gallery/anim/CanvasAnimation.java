/*
 * Base of the GL animations; it holds the start time that the root view stamps on it.
 */
package com.lge.gallery.anim;

/**
 * An animation of the GL views. The root view sets its start time on the first frame after it
 * was registered, so that it starts from that frame and not from the past.
 */
public abstract class CanvasAnimation {

    /**
     * Stays -1 until setStartTime is called.
     */
    protected long mStartTime = -1;

    public void setStartTime(long time) {
        mStartTime = time;
    }
}
