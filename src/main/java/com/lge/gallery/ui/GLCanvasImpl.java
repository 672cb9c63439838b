package com.lge.gallery.ui;

import com.lge.gallery.gl.BasicTexture;
import com.lge.gallery.gl.GLCanvas;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GL renderer of the photo page: it keeps the viewport and the frame time and
 * loads the textures it is asked to draw, but it draws nothing (and GL draws nothing under
 * Robolectric). The page's logic above it (current item, menus, buttons) is real.
 */
public class GLCanvasImpl implements GLCanvas {

    private final GL11 mGL;
    private long mAnimationTime;

    public GLCanvasImpl(GL11 gl) {
        mGL = gl;
    }

    public void setSize(int width, int height) {
        mGL.glViewport(0, 0, width, height);
    }

    /** Nothing is allocated in GL, so nothing is released. */
    public void deleteRecycledResources() {
    }

    public void setCurrentAnimationTimeMillis(long time) {
        mAnimationTime = time;
    }

    @Override
    public long currentAnimationTimeMillis() {
        return mAnimationTime;
    }

    @Override
    public void drawTexture(BasicTexture texture, int x, int y, int width, int height) {
        if (texture instanceof UploadedTexture) {
            ((UploadedTexture) texture).updateContent();
        }
    }
}
