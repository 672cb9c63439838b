/*
 * An immutable 3D position that can write itself into a float buffer as GL vertex data.
 */
package com.lge.gallery.vr.viewer.data;

import java.nio.FloatBuffer;

/**
 * A position on a sphere patch.
 */
public class Point {
    public final float x;
    public final float y;
    public final float z;

    public Point(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Writes x, y and z at offset, offset + 1 and offset + 2, leaving the buffer position alone.
     */
    public void fill(FloatBuffer buffer, int offset) {
        // Absolute puts: offset counts floats, not bytes, and must leave room for three values
        // below the limit.
        buffer.put(offset, x);
        buffer.put(offset + 1, y);
        buffer.put(offset + 2, z);
    }
}
