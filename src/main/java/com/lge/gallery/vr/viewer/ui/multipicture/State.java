package com.lge.gallery.vr.viewer.ui.multipicture;

/**
 * Rendering states of a multi-picture image.
 */
public enum State {
    /**
     * RenderingManager starts in INITIAL, and both states are registered in its map.
     */
    INITIAL,

    NORMAL,
}
