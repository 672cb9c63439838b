/*
 * Holds the vertex shader source and its three handle lookups, which Program refreshes after each
 * link.
 */
package com.lge.gallery.vr.viewer.shader;

import android.opengl.GLES20;

import com.lge.gallery.vr.viewer.util.GLHelper;

/**
 * Transforms sphere positions by the model-view-projection matrix and passes the texture
 * coordinates on. Handles are looked up by name after each link.
 */
public class VertexShader {
    /**
     * aPosition takes three floats and aTexCoord two, matching Sphere's position and
     * texture-coordinate arrays; there is no normal or colour attribute here.
     */
    private static final String SOURCE =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec3 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * -1 until findHandles runs; Sphere.draw skips any attribute whose handle is -1.
     */
    private int mUniformMVP = -1;
    private int mAttrPosition = -1;
    private int mAttrTextCoord = -1;

    int compile() {
        return GLHelper.loadShader(GLES20.GL_VERTEX_SHADER, SOURCE);
    }

    void findHandles(int program) {
        mUniformMVP = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        mAttrPosition = GLES20.glGetAttribLocation(program, "aPosition");
        mAttrTextCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
    }

    public int getUniformMVP() {
        return mUniformMVP;
    }

    public int getAttrPosition() {
        return mAttrPosition;
    }

    public int getAttrTextCoord() {
        return mAttrTextCoord;
    }
}
