/*
 * Lets render states switch state and read or set the current image index.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

interface RenderStateManager {
    void setCurrentState(RenderState state);

    RenderState getState(State state);

    int setCurrentIndex(int index);

    int getCurrentIndex();
}
