/*
 * Owns one vertex and one fragment shader and the GL program built from them. createProgram must
 * run before useProgram or any handle getter gives a usable value; until then the program id is 0
 * and the handles are -1.
 */
package com.lge.gallery.vr.viewer.shader;

import android.opengl.GLES20;

import com.lge.gallery.vr.viewer.util.GLHelper;

/**
 * A linked vertex and fragment shader pair. createProgram runs on the GL thread in every
 * onSurfaceCreated, since a new surface brings a new context, and refreshes the handles.
 */
public abstract class Program {
    private final VertexShader mVertexShader;
    private final FragmentShader mFragmentShader;
    /**
     * 0 before the first createProgram and after a failed link.
     */
    private int mProgram;

    protected Program(VertexShader vertexShader, FragmentShader fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Compiles and links both shaders, looks up their handles and returns the program id.
     */
    public int createProgram() {
        mProgram = GLHelper.linkProgram(mVertexShader.compile(), mFragmentShader.compile());
        // Handles are looked up only after linking, since locations exist only in a linked
        // program.
        mVertexShader.findHandles(mProgram);
        mFragmentShader.findHandles(mProgram);
        return mProgram;
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    public VertexShader getVertexShader() {
        return mVertexShader;
    }

    public FragmentShader getFragmentShader() {
        return mFragmentShader;
    }
}
