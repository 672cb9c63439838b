/*
 * Chooses the EGL configuration in two passes: the first eglChooseConfig call only counts the
 * matches, and the second fills an array of that size. Among the matches, the one with the fewest
 * stencil bits wins, and its count is saved for getStencilBits, which means something only after
 * chooseConfig has run.
 */
package com.lge.gallery.ui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGB 888 configuration without depth buffer for the GL root view, and remembers the
 * stencil bits of the chosen one.
 */
public class GalleryEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * Asks for 8 bits each of red, green and blue and no depth buffer; alpha and stencil are left
     * open.
     */
    private static final int[] ATTRIBUTES = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_DEPTH_SIZE, 0,
            EGL10.EGL_NONE
    };

    private int mStencilBits;

    public int getStencilBits() {
        return mStencilBits;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] count = new int[1];
        // Finding no match throws instead of falling back to some other configuration.
        if (!egl.eglChooseConfig(display, ATTRIBUTES, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("no EGL config");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, ATTRIBUTES, configs, configs.length, count);
        // The config with the fewest stencil bits is taken.
        EGLConfig result = configs[0];
        int minStencil = Integer.MAX_VALUE;
        int[] value = new int[1];
        for (EGLConfig config : configs) {
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value);
            // Strict less-than keeps the first of equal configs. Stencil sizes 8, 0, 0 pick the
            // second config.
            if (value[0] < minStencil) {
                minStencil = value[0];
                result = config;
            }
        }
        mStencilBits = minStencil;
        return result;
    }
}
