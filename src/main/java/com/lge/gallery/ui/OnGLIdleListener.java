/*
 * Declares the idle callback a GL host can queue; its boolean result decides whether it runs
 * again.
 */
package com.lge.gallery.ui;

import com.lge.gallery.gl.GLCanvas;

/**
 * Runs on the GL thread between frames. Returning true keeps the listener queued.
 */
public interface OnGLIdleListener {
    boolean onGLIdle(GLCanvas canvas, boolean renderRequested);
}
