/*
 * Builds the viewer's sphere mesh, draws it once through a recording GL shadow, and checks the
 * captured position, texture and index buffers. The checks cover vertex count, that every vertex
 * lies on the unit sphere, where the image top and centre land, and that triangles face inward
 * once a yaw-270 turn is applied. The small helpers at the end do the vector arithmetic for the
 * winding check.
 */
package com.lge.gallery.vr.viewer.geometry;

import android.app.Application;
import android.opengl.Matrix;

import com.lge.gallery.vr.viewer.RecordingGLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class SphereTest {

    /** The renderer's sphere: 73×73 vertices on the unit sphere, the image centre at yaw 270. */
    @Test
    public void meshIsAnInwardUnitSphereWithTheImageCentreAhead() {
        // Clears earlier captures, so attribute slots 0 and 1 and the index count below come from
        // this draw alone.
        RecordingGLES20.clear();
        new Sphere(72, 72, 1f, 1f, false, false, true).draw(0, -1, -1, 1, 5);
        FloatBuffer pos = (FloatBuffer) RecordingGLES20.sAttributes.get(0);
        FloatBuffer tex = (FloatBuffer) RecordingGLES20.sAttributes.get(1);
        // 72 quads along a side need 73 vertices; three floats per position and two per texture
        // coordinate give 15987 and 10658.
        assertEquals(73 * 73 * 3, pos.capacity());
        assertEquals(73 * 73 * 2, tex.capacity());
        // Two triangles of three indices per quad: 72 × 72 × 6 = 31104.
        assertEquals(72 * 72 * 6, RecordingGLES20.sDrawnIndices);
        for (int v = 0; v < 73 * 73; v++) {
            float x = pos.get(v * 3), y = pos.get(v * 3 + 1), z = pos.get(v * 3 + 2);
            assertEquals(1f, x * x + y * y + z * z, 1e-4f);
        }
        // Top image row at the north pole.
        assertEquals(0f, tex.get(1), 0f);
        assertEquals(1f, pos.get(1), 1e-6f);
        // Row 36, column 36: u = v = 0.5 at (-1, 0, 0), which yaw 270 turns to (0, 0, -1).
        int centre = 36 * 73 + 36;
        // Texture coordinates sit two per vertex, so vertex 2664 is read from floats 5328 and
        // 5329.
        assertEquals(0.5f, tex.get(centre * 2), 1e-6f);
        assertEquals(0.5f, tex.get(centre * 2 + 1), 1e-6f);
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        // Rebuilds the turn with the platform Matrix helpers, so the check does not depend on
        // renderer code.
        Matrix.rotateM(model, 0, 270, 0f, 1f, 0f);
        float[] seen = new float[4];
        Matrix.multiplyMV(seen, 0, model, 0,
                new float[] {pos.get(centre * 3), pos.get(centre * 3 + 1), pos.get(centre * 3 + 2), 1}, 0);
        assertEquals(0f, seen[0], 1e-5f);
        assertEquals(-1f, seen[2], 1e-5f);
        // The next column lies to the right of it (unmirrored), and the first triangle of that
        // quad turns counter-clockwise seen from the centre: its normal points inward.
        Matrix.multiplyMV(seen, 0, model, 0,
                new float[] {pos.get(centre * 3 + 3), pos.get(centre * 3 + 4), pos.get(centre * 3 + 5), 1}, 0);
        assertTrue(seen[0] > 0);
        ShortBuffer indices = (ShortBuffer) RecordingGLES20.sIndices;
        // Six indices per quad in row-major order over 72 quad columns put quad (36, 36) at entry
        // 15768.
        int quad = (36 * 72 + 36) * 6;
        assertEquals(centre, indices.get(quad));
        float[] a = vertex(pos, indices.get(quad)), b = vertex(pos, indices.get(quad + 1));
        float[] c = vertex(pos, indices.get(quad + 2));
        // By the right-hand rule, counter-clockwise vertices give a normal toward the viewer.
        float[] n = cross(sub(b, a), sub(c, a));
        // A negative dot product with a, which points outward from the centre, means the normal
        // points toward the centre.
        assertTrue(n[0] * a[0] + n[1] * a[1] + n[2] * a[2] < 0);
    }

    /**
     * Absolute reads leave the buffer's position untouched.
     */
    private static float[] vertex(FloatBuffer pos, int v) {
        return new float[] {pos.get(v * 3), pos.get(v * 3 + 1), pos.get(v * 3 + 2)};
    }

    private static float[] sub(float[] p, float[] q) {
        return new float[] {p[0] - q[0], p[1] - q[1], p[2] - q[2]};
    }

    private static float[] cross(float[] p, float[] q) {
        return new float[] {p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2], p[0] * q[1] - p[1] * q[0]};
    }
}
