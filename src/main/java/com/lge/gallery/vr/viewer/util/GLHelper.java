/*
 * Thin wrappers over GLES20 that create a texture from a bitmap and compile and link shaders,
 * logging and returning 0 on failure so callers can test for an id of 0.
 */
package com.lge.gallery.vr.viewer.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * Texture and shader helpers. Every call must run on the GL thread.
 */
public class GLHelper {
    private static final String TAG = "GLHelper";

    /**
     * Uploads the bitmap into a new texture and returns its id, or 0 for a null or recycled
     * bitmap. Linear filtering without mipmaps and edge clamping, so images of any size sample
     * right on GL ES 2. The bitmap is not recycled: it is uploaded again after a pause.
     */
    public static int createTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // Bound first because glTexParameteri and texImage2D act on the texture bound to
        // GL_TEXTURE_2D; it is still bound when the method returns.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        // Uploads level 0 only, in the internal format and type that GLUtils picks from the
        // bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    /**
     * Compiles a shader of the given type; returns its id, or 0 when compiling fails.
     */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE; the shader is deleted so a failed compile leaves no object
        // behind.
        if (status[0] == 0) {
            // The log names the shader type by its GL enum value.
            Log.e(TAG, "Cannot compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Links the two shaders into a program; returns its id, or 0 when linking fails.
     */
    public static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        // The shaders stay attached and are not deleted here, whether linking succeeds or fails.
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On failure the program is deleted and 0 is returned, which glUseProgram treats as no
        // program.
        if (status[0] == 0) {
            Log.e(TAG, "Cannot link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
