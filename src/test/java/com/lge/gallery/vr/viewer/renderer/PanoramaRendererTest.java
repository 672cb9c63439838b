/*
 * Drives the panorama renderer frame by frame against a recording GL shadow and a virtual clock. A
 * first frame after surface setup, bitmap and resume checks the opening state. Then a chain of
 * pan, zoom and roll animators is added, and its effect on the camera's yaw, roll and field of
 * view is read after set numbers of frames. Frame timing comes only from advancing the shadow
 * clock, so results do not depend on real time.
 */
package com.lge.gallery.vr.viewer.renderer;

import android.app.Application;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.lge.gallery.vr.viewer.RecordingGLES20;
import com.lge.gallery.vr.viewer.anim.CameraPanAnimator;
import com.lge.gallery.vr.viewer.anim.CameraRollAnimator;
import com.lge.gallery.vr.viewer.anim.CameraZoomAnimator;
import com.lge.gallery.vr.viewer.controller.FacadeRenderData;
import com.lge.gallery.vr.viewer.controller.SphericalPositionProviderImpl;
import com.lge.gallery.vr.viewer.sight.VirtualCamera;
import com.lge.gallery.vr.viewer.view.GestureHandlerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class PanoramaRendererTest {
    /**
     * Counts requestRender calls on the overridden view, so each redraw the renderer asks for is
     * seen without a GL thread.
     */
    private int mRenders;

    /**
     * A plain bitmap is drawn opaque with its centre straight ahead; the chained pan, zoom and roll
     * animators then move the camera a step per frame, zooming only after their 4 s hold.
     */
    @Test
    public void chainedCameraAnimatorsMoveYawZoomAndRollWhileFramesRun() {
        GestureHandlerView view = new GestureHandlerView(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
                mRenders++;
            }
        };
        // The renderer and the test share this object; the camera read from its position provider
        // is the one the animators move.
        FacadeRenderData info = new FacadeRenderData(new SphericalPositionProviderImpl(1f));
        PanoramaRenderer renderer = new PanoramaRenderer(view, info);
        VirtualCamera camera = info.getPositionProvider().getCamera();
        RecordingGLES20.clear();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.setBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        renderer.resume();
        renderer.onDrawFrame(null);
        // Exactly one redraw request after the first frame.
        assertEquals(1, mRenders);
        assertEquals(1f, RecordingGLES20.sFloats.get(0), 0f);
        assertEquals(270f, camera.getYaw(), 0f);
        // Clip x of 0 puts the image centre in the middle of the screen at the starting yaw.
        assertEquals(0f, clipX(RecordingGLES20.sMatrices.get(0)), 1e-5f);

        CameraPanAnimator tour = new CameraPanAnimator();
        // Zoom and roll hang off the pan; only the pan is handed to the renderer.
        tour.setNext(new CameraZoomAnimator()).setNext(new CameraRollAnimator());
        renderer.addAnimator(tour);
        float fov = camera.getFov();
        // The first frame starts the three runs; each later one steps them.
        for (int i = 0; i <= 100; i++) {
            // The clock moves 16 ms before every frame, so the loop covers 101 frames, about 1.6
            // s.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            renderer.onDrawFrame(null);
        }
        // Yaw has moved 8 degrees from 270 and roll has reached −1, while the zoom, still holding,
        // leaves the field of view unchanged.
        assertEquals(278f, camera.getYaw(), 1e-2f);
        assertEquals(-1f, camera.getRoll(), 1e-3f);
        assertEquals(fov, camera.getFov(), 0f);
        // The centre column has turned to the left of the screen centre.
        assertTrue(clipX(RecordingGLES20.sMatrices.get(0)) < 0);
        // One 4 s jump ends the hold; the ten frames after it do not advance the clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        for (int i = 0; i < 10; i++) {
            renderer.onDrawFrame(null);
        }
        // The first zoom run zooms in: the distance falls 0.3 / 5 per frame.
        assertEquals(fov - 10 * 0.03f, camera.getFov(), 1e-3f);
    }

    /** Where the image centre (-1, 0, 0) lands across the screen, -1 to 1. */
    private static float clipX(float[] mvp) {
        // Applies the recorded MVP to the point and divides by w to get normalized device x.
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, mvp, 0, new float[] {-1f, 0f, 0f, 1f}, 0);
        return clip[0] / clip[3];
    }
}
