/*
 * Replaces GLES20 calls under Robolectric with static recorders, so a test can read back what a
 * renderer handed to GL. Each shadowed call stores its arguments in a public static field. Those
 * fields are shared by every test in the process, so a test calls clear() before drawing and reads
 * the fields afterwards.
 */
package com.lge.gallery.vr.viewer;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the geometry and matrices handed to GL, which draws nothing under Robolectric.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * Keyed by attribute index; a later pointer for the same index replaces the earlier one.
     */
    public static final Map<Integer, Buffer> sAttributes = new HashMap<>();
    /**
     * Keyed by uniform location, and the array is copied, so later changes the caller makes to its
     * own array leave the record alone.
     */
    public static final Map<Integer, float[]> sMatrices = new HashMap<>();
    /**
     * The sum of count over all glDrawElements calls, e.g. two draws of 36 give 72.
     */
    public static int sDrawnIndices;
    public static Buffer sIndices;
    /**
     * Every glUniform1f value in call order, whatever its location.
     */
    public static final List<Float> sFloats = new ArrayList<>();
    /**
     * Every texture id bound, in order, repeats included.
     */
    public static final List<Integer> sBoundTextures = new ArrayList<>();

    public static void clear() {
        sAttributes.clear();
        sMatrices.clear();
        sDrawnIndices = 0;
        sFloats.clear();
        sBoundTextures.clear();
    }

    @Implementation
    protected static void glUniform1f(int location, float value) {
        sFloats.add(value);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        sBoundTextures.add(texture);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
            int stride, Buffer buffer) {
        sAttributes.put(index, buffer);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose,
            float[] value, int offset) {
        sMatrices.put(location, value.clone());
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        sDrawnIndices += count;
        sIndices = indices;
    }
}
