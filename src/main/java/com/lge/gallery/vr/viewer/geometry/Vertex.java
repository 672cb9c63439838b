/*
 * A mutable 3D vector with in-place normalisation.
 */
package com.lge.gallery.vr.viewer.geometry;

/**
 * A 3-vector.
 */
public class Vertex {
    public float x;
    public float y;
    public float z;

    public Vertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Scales the vector to unit length; a zero vector stays as it is.
     */
    public Vertex normalize() {
        // For (3, 0, 4) the length is 5 and the result (0.6, 0, 0.8); returning this allows
        // chaining, as Sphere does.
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length > 0) {
            x /= length;
            y /= length;
            z /= length;
        }
        return this;
    }
}
