/*
 * Declares what GL views call on their host. GLView.invalidate turns every redraw request into
 * requestRender on the attached root.
 */
package com.lge.gallery.ui;

/**
 * The host of a tree of GL views: it lays them out, renders them on its GL thread and hands
 * them the input events.
 */
public interface GLRoot {

    void requestRender();

    void requestLayoutContentPane();

    void lockRenderThread();

    void unlockRenderThread();

    void lockResources();

    void unlockResources();

    void freeze();

    void unfreeze();

    int getCompensation();

    int getDisplayRotation();

    void setLightsOutMode(boolean enabled);
}
