/*
 * Pairs a fresh vertex and fragment shader; Program does the compiling, linking and handle lookup.
 */
package com.lge.gallery.vr.viewer.shader;

/**
 * The program that draws the sphere of a plain bitmap, or plain white before it is uploaded.
 */
public class DefaultProgram extends Program {
    public DefaultProgram() {
        super(new VertexShader(), new FragmentShader());
    }
}
