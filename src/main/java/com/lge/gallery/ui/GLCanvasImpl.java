/*
 * Implements GLCanvas by setting the viewport and loading the textures passed to drawTexture.
 * Textures get their size and count against the per-frame upload limit, but no pixels are drawn.
 */
package com.lge.gallery.ui;

import com.lge.gallery.gl.BasicTexture;
import com.lge.gallery.gl.GLCanvas;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GL renderer of the photo page: it sets the viewport and loads the textures it
 * is asked to draw, but it draws nothing (and GL draws nothing under Robolectric). The page's
 * logic above it (current item, menus, buttons) is real.
 */
public class GLCanvasImpl implements GLCanvas {

    private final GL11 mGL;

    public GLCanvasImpl(GL11 gl) {
        mGL = gl;
    }

    public void setSize(int width, int height) {
        // The viewport always starts at the origin and covers the full given size.
        mGL.glViewport(0, 0, width, height);
    }

    /** Nothing is allocated in GL, so nothing is released. */
    public void deleteRecycledResources() {
    }

    /** No view here animates by the frame time, so it is not kept. */
    public void setCurrentAnimationTimeMillis(long time) {
    }

    @Override
    public void drawTexture(BasicTexture texture, int x, int y, int width, int height) {
        // Only UploadedTexture instances are loaded. Other textures are ignored.
        if (texture instanceof UploadedTexture) {
            ((UploadedTexture) texture).updateContent();
        }
    }
}
