/*
 * Builds the sphere geometry once into direct buffers and then draws it with glDrawElements. The
 * constructor fills positions and the optional normal, colour and texture-coordinate arrays row by
 * row from pole to pole, then emits two triangles per grid cell as short indices. draw binds each
 * present array to the handle the current program supplies, issues the draw and disables the
 * arrays again, so no attribute state carries into the next draw.
 */
package com.lge.gallery.vr.viewer.geometry;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A UV sphere seen from inside, textured with a whole equirectangular image. Vertex (i, j) sits
 * at polar angle π·i/stacks from the north pole and azimuth 2π·j/slices, with texture coordinates
 * (j/slices, i/stacks): the top row of the image at the north pole and its centre column (u 0.5)
 * at (-radius, 0, 0), which a yaw of 270 degrees brings in front of the camera. Triangles are
 * counter-clockwise seen from the centre.
 */
public class Sphere {
    private static final int FLOAT_SIZE = 4;
    private static final int SHORT_SIZE = 2;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mNormalBuffer;
    private final FloatBuffer mColorBuffer;
    private final FloatBuffer mTexCoordBuffer;
    private final ShortBuffer mIndexBuffer;
    private final int mIndexCount;

    /**
     * squash scales the height; normals point inward; colors are opaque white. Vertex count,
     * (stacks + 1) × (slices + 1), must stay below 32768 for short indices.
     */
    public Sphere(int stacks, int slices, float radius, float squash, boolean useNormals,
            boolean useColors, boolean useTexCoords) {
        // Each row holds slices + 1 vertices: the last column repeats the first position with u =
        // 1 instead of 0, so the texture does not wrap back across the seam. With 2 stacks and 4
        // slices this gives 3 × 5 = 15 vertices and 2 × 4 × 6 = 48 indices.
        int vertexCount = (stacks + 1) * (slices + 1);
        mIndexCount = stacks * slices * 6;
        mVertexBuffer = allocate(vertexCount * 3);
        mNormalBuffer = useNormals ? allocate(vertexCount * 3) : null;
        mColorBuffer = useColors ? allocate(vertexCount * 4) : null;
        mTexCoordBuffer = useTexCoords ? allocate(vertexCount * 2) : null;
        // Direct, native-order buffers are needed because GL reads them outside the Java heap.
        mIndexBuffer = ByteBuffer.allocateDirect(mIndexCount * SHORT_SIZE)
                .order(ByteOrder.nativeOrder()).asShortBuffer();

        for (int i = 0; i <= stacks; i++) {
            double theta = Math.PI * i / stacks;
            for (int j = 0; j <= slices; j++) {
                double phi = 2 * Math.PI * j / slices;
                float x = (float) (Math.sin(theta) * Math.cos(phi));
                float y = (float) Math.cos(theta);
                float z = (float) (Math.sin(theta) * Math.sin(phi));
                mVertexBuffer.put(x * radius).put(y * radius * squash).put(z * radius);
                if (mNormalBuffer != null) {
                    // At the poles x and z are near zero but y is not, so the length stays above
                    // zero.
                    Vertex normal = new Vertex(-x, -y * squash, -z).normalize();
                    mNormalBuffer.put(normal.x).put(normal.y).put(normal.z);
                }
                if (mColorBuffer != null) {
                    mColorBuffer.put(1f).put(1f).put(1f).put(1f);
                }
                if (mTexCoordBuffer != null) {
                    mTexCoordBuffer.put((float) j / slices).put((float) i / stacks);
                }
            }
        }
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                // a is the cell's top-left vertex and b the one below it; with 5 vertices per row,
                // cell (0, 0) gives triangles (0, 5, 1) and (1, 5, 6).
                short a = (short) (i * (slices + 1) + j);
                short b = (short) (a + slices + 1);
                mIndexBuffer.put(a).put(b).put((short) (a + 1));
                mIndexBuffer.put((short) (a + 1)).put(b).put((short) (b + 1));
            }
        }
        // The relative puts left every position at the end; GL reads from the current position, so
        // each buffer is rewound before use.
        rewind(mVertexBuffer);
        rewind(mNormalBuffer);
        rewind(mColorBuffer);
        rewind(mTexCoordBuffer);
        rewind(mIndexBuffer);
    }

    /**
     * Draws with the current program. A handle of -1 marks an unused attribute; a texture id
     * above 0 is bound to unit 0.
     */
    public void draw(int positionHandle, int normalHandle, int colorHandle, int texCoordHandle,
            int textureId) {
        if (textureId > 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        enable(positionHandle, 3, mVertexBuffer);
        enable(normalHandle, 3, mNormalBuffer);
        enable(colorHandle, 4, mColorBuffer);
        enable(texCoordHandle, 2, mTexCoordBuffer);
        // Rewound on every draw so the index data is read from its first element.
        rewind(mIndexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT,
                mIndexBuffer);
        disable(positionHandle, mVertexBuffer);
        disable(normalHandle, mNormalBuffer);
        disable(colorHandle, mColorBuffer);
        disable(texCoordHandle, mTexCoordBuffer);
    }

    private static void enable(int handle, int size, FloatBuffer buffer) {
        if (handle >= 0 && buffer != null) {
            rewind(buffer);
            // The stride is one vertex's tuple in bytes: 12 for positions, 16 for colours, 8 for
            // texture coordinates.
            GLES20.glVertexAttribPointer(handle, size, GLES20.GL_FLOAT, false, size * FLOAT_SIZE,
                    buffer);
            GLES20.glEnableVertexAttribArray(handle);
        }
    }

    private static void disable(int handle, FloatBuffer buffer) {
        if (handle >= 0 && buffer != null) {
            GLES20.glDisableVertexAttribArray(handle);
        }
    }

    private static FloatBuffer allocate(int floats) {
        return ByteBuffer.allocateDirect(floats * FLOAT_SIZE).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    private static void rewind(Buffer buffer) {
        if (buffer != null) {
            buffer.position(0);
        }
    }
}
