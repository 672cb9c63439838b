/*
 * Feeds synthetic touch and gyroscope events into a GestureHandlerView and checks how the
 * VirtualCamera of a SphericalPositionProviderImpl moves. FacadeRenderData creates the gesture and
 * gyro controllers over the view, and touch() builds MotionEvents on the private clock mTime. Each
 * call to the provider's updatePosition advances a fling or a zoom ease. The view counts
 * requestRender calls instead of drawing, and the gyro test sends sensor events through
 * ShadowSensorManager and follows the looper threads each start creates.
 */
package com.lge.gallery.vr.viewer.controller;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.lge.gallery.vr.viewer.sight.VirtualCamera;
import com.lge.gallery.vr.viewer.view.GestureHandlerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Touch and gyro input turning the camera, through the view, the controllers that FacadeRenderData
 * builds and SphericalPositionProviderImpl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GesturePositionControllerTest {
    /**
     * Incremented by the overridden requestRender, so tests can check that input asked for frames.
     */
    private int mRenders;
    private GestureHandlerView mView;
    private SphericalPositionProviderImpl mProvider;
    private FacadeRenderData mInfo;
    private VirtualCamera mCamera;
    /**
     * Event time for touch(); every non-DOWN event advances it by 10 ms, and gestures add gaps of
     * their own.
     */
    private long mTime;

    @Before
    public void setUp() {
        mView = new GestureHandlerView(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
                mRenders++;
            }
        };
        // With a 1920-pixel height the vertical field of view spans 1920 pixels, which sets the
        // degrees per pixel.
        mView.layout(0, 0, 1080, 1920);
        mProvider = new SphericalPositionProviderImpl(1f);
        mInfo = new FacadeRenderData(mProvider);
        mCamera = mProvider.getCamera();
        mTime = SystemClock.uptimeMillis();
    }

    @Test
    public void dragPansFlingDecaysPinchAndDoubleTapZoomWithinLimits() {
        mInfo.createGestureController(mView);
        mInfo.getGestureController().startListening();
        // Default distance 225: FOV 112.5 at Z -1, so a pixel turns 112.5 * 2 / 1920 degrees.
        assertEquals(112.5f, mCamera.getFov(), 1e-4f);
        // The finger moves 100 px left and 50 px up; waiting 500 ms before lifting keeps the
        // release from starting a fling.
        touch(MotionEvent.ACTION_DOWN, 600, 1000);
        touch(MotionEvent.ACTION_MOVE, 560, 980);
        touch(MotionEvent.ACTION_MOVE, 500, 950);
        mTime += 500;
        touch(MotionEvent.ACTION_UP, 500, 950);
        // 100 px × 0.1171875° gives 11.71875° of yaw and 50 px × 0.1171875° gives 5.859375° of
        // pitch; moving left and up both give positive values.
        assertEquals(11.71875f, mCamera.getYaw(), 1e-3f);
        assertEquals(5.859375f, mCamera.getPitch(), 1e-3f);

        // A fast swipe to the left keeps turning, each frame less, until it stops.
        touch(MotionEvent.ACTION_DOWN, 800, 1000);
        // Moves of 100 px arrive 10 ms apart, about 10,000 px/s, fast enough to fling.
        touch(MotionEvent.ACTION_MOVE, 700, 1000);
        touch(MotionEvent.ACTION_MOVE, 600, 1000);
        touch(MotionEvent.ACTION_UP, 500, 1000);
        float yaw = mCamera.getYaw();
        float step = Float.MAX_VALUE;
        int frames = 0;
        // Every call gets the same time, so each call advances one step, and the loop ends when
        // updatePosition returns false once the fling has stopped.
        while (mProvider.updatePosition(mTime)) {
            float moved = mCamera.getYaw() - yaw;
            assertTrue(moved > 0 && moved < step);
            step = moved;
            yaw = mCamera.getYaw();
            frames++;
        }
        assertTrue(frames > 10);
        // The final call that returned false left the yaw where the last step put it.
        assertEquals(yaw, mCamera.getYaw(), 0f);

        // Spreading two fingers zooms in down to FOV 60 at Z 0; pinching zooms out to FOV 120 at
        // the farthest Z.
        pinch(300, 1000, 1900);
        assertEquals(60f, mCamera.getFov(), 0f);
        assertEquals(0f, mCamera.getZ(), 0f);
        pinch(1900, 1700, 300);
        assertEquals(120f, mCamera.getFov(), 0f);
        assertEquals(-1.7f, mCamera.getZ(), 1e-6f);

        // A double tap eases to the default distance, another to the closest one.
        doubleTap();
        // 100 ms after the second tap the ease is still running and has already narrowed the FOV;
        // by 400 ms it has arrived.
        assertTrue(mProvider.updatePosition(mTime + 100));
        assertTrue(mCamera.getFov() < 120f);
        mProvider.updatePosition(mTime + 400);
        assertEquals(112.5f, mCamera.getFov(), 1e-4f);
        assertEquals(-1f, mCamera.getZ(), 1e-6f);
        doubleTap();
        mProvider.updatePosition(mTime + 400);
        assertEquals(60f, mCamera.getFov(), 1e-4f);
        assertEquals(0f, mCamera.getZ(), 1e-6f);
        // Steps of the gestures asked for renders through the overridden view.
        assertTrue(mRenders > 10);
    }

    @Test
    public void gyroSamplesTurnTheView() throws InterruptedException {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadow.addSensor(gyro);
        // Snapshot of live threads, so only threads started after it count as the controller's.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        mInfo.createSensorController(mView);
        mInfo.getGyroController().startListening();
        // Starting creates exactly one sensor_handler thread.
        assertEquals(1, sensorThreads(others).size());
        // 1 rad/s about x and -2 rad/s about y, sampled every 5 ms: the first sample sets the
        // time base, and the third 5 ms step passes the 12 ms pool.
        gyro(shadow, gyro, 3);
        // 15 ms at 1 rad/s about x gives pitch −0.015 rad, about −0.859°, and −2 rad/s about y
        // gives yaw +0.03 rad, about 1.719°.
        assertEquals(-Math.toDegrees(0.015), mCamera.getPitch(), 1e-3);
        assertEquals(Math.toDegrees(0.03), mCamera.getYaw(), 1e-3);
        // The three steps are applied together once the pool is passed, hence a single render
        // request.
        assertEquals(1, mRenders);
        mInfo.getGyroController().stopListening();
        // Stopping must unregister the controller from the sensor manager.
        assertFalse(shadow.hasListener((GyroSensorController) mInfo.getGyroController()));

        // Upside down the same turn of the phone turns the view back; in reverse landscape the
        // screen's up is the phone's -x. The first sample in a new rotation is dropped.
        Display display = ((WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_180);
        mInfo.getGyroController().startListening();
        // Five samples: the first is dropped, the second sets the base, and three 5 ms steps
        // follow. Their pitch of +0.015 rad and yaw of −0.03 rad cancel the earlier turn.
        gyro(shadow, gyro, 4);
        assertEquals(0f, mCamera.getPitch(), 1e-3);
        assertEquals(0f, mCamera.getYaw(), 1e-3);
        mInfo.getGyroController().stopListening();
        shadowOf(display).setRotation(Surface.ROTATION_270);
        mInfo.getGyroController().startListening();
        // Here pitch takes the negated y rate and yaw the x rate: +0.03 rad (about 1.719°) and
        // +0.015 rad (about 0.859°).
        gyro(shadow, gyro, 4);
        assertEquals(Math.toDegrees(0.03), mCamera.getPitch(), 1e-3);
        assertEquals(Math.toDegrees(0.015), mCamera.getYaw(), 1e-3);
        mInfo.getGyroController().stopListening();
        // Stopping quits the looper thread that each start runs.
        for (Thread thread : sensorThreads(others)) {
            // Waits up to one second per thread for its looper to quit.
            thread.join(1000);
            assertFalse(thread.isAlive());
        }
    }

    /** Samples of 1 rad/s about x and -2 rad/s about y every 5 ms, after one at the time base. */
    private static void gyro(ShadowSensorManager shadow, Sensor gyro, int samples) {
        // Sends samples + 1 events. i = 0 at 1 s sets the base, then one event follows every 5 ms
        // with the same rates, so samples = 3 gives 15 ms of rotation.
        for (int i = 0; i <= samples; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setValues(new float[] {1f, -2f, 0f})
                    .setTimestamp(1000000000L + i * 5000000L).build());
        }
    }

    /** The gyro controller's looper threads that are not among the others. */
    private static List<Thread> sensorThreads(Set<Thread> others) {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Name and snapshot together leave out unrelated threads and threads left by earlier
            // tests.
            if (thread.getName().equals("sensor_handler") && !others.contains(thread)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Two taps 100 ms apart; each stays down 60 ms once touch() adds its 10 ms, and neither moves.
     */
    private void doubleTap() {
        for (int i = 0; i < 2; i++) {
            mTime += 100;
            touch(MotionEvent.ACTION_DOWN, 540, 960);
            mTime += 50;
            touch(MotionEvent.ACTION_UP, 540, 960);
        }
    }

    /** Two fingers on a vertical line through the centre, their distance going through spans. */
    private void pinch(float... spans) {
        // A 500 ms pause keeps the pinch from being read as part of the earlier gesture.
        mTime += 500;
        touch(MotionEvent.ACTION_DOWN, 540, 960 - spans[0] / 2);
        // The second pointer goes down with pointer index 1 encoded in the action, and both
        // fingers start at the first span.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                540, 960 - spans[0] / 2, 540, 960 + spans[0] / 2);
        for (float span : spans) {
            // The fingers sit symmetric about y 960, e.g. a span of 300 puts them at 810 and 1110.
            touch(MotionEvent.ACTION_MOVE, 540, 960 - span / 2, 540, 960 + span / 2);
        }
        float last = spans[spans.length - 1];
        // Lifts pointer 1 and then pointer 0 at the last span, so the zoom ends where the spans
        // stopped.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                540, 960 - last / 2, 540, 960 + last / 2);
        touch(MotionEvent.ACTION_UP, 540, 960 - last / 2);
    }

    private void touch(int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer, and each pointer's id is its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        // DOWN keeps the current time, so a gesture starts wherever the last gap left mTime.
        if (action != MotionEvent.ACTION_DOWN) {
            mTime += 10;
        }
        // Down time equals event time. Meta state, button state, device id, edge flags, source and
        // flags are all 0, and both precisions are 1.
        MotionEvent event = MotionEvent.obtain(mTime, mTime, action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
        // Delivered straight to the view's onTouchEvent, and recycled afterwards, so the event
        // must not be kept past this call.
        mView.onTouchEvent(event);
        event.recycle();
    }
}
