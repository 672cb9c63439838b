/*
 * Same shader pair as DefaultProgram, but a separate GL program with its own handles.
 */
package com.lge.gallery.vr.viewer.shader;

/**
 * The program that draws the high resolution tiles, blended by the image's alpha.
 */
public class TileProgram extends Program {
    public TileProgram() {
        super(new VertexShader(), new FragmentShader());
    }
}
