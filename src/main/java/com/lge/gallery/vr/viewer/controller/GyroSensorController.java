/*
 * Turns gyroscope readings into pitch and yaw changes on the shared SphericalPositionProvider,
 * optionally first setting the absolute pitch from one rotation-vector reading. startListening
 * starts a looper thread that receives the sensor events. Each gyroscope event is integrated over
 * the time since the previous one, mapped to screen axes by the display rotation, and summed until
 * more than 12 ms of sensor time has built up; the sums are then applied and a render is
 * requested. stopListening quits the thread and clears all accumulated state, so each start begins
 * fresh.
 */
package com.lge.gallery.vr.viewer.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.view.GestureHandlerView;

public class GyroSensorController implements SensorEventListener, PositionSensorController {
    private static final String TAG = "GyroSensorController";
    /**
     * Converts nanoseconds to seconds, since SensorEvent timestamps are in nanoseconds.
     */
    private static final float NS2S = 1f / 1000000000.0f;
    /**
     * 12 ms expressed in nanoseconds, 12,000,000.
     */
    private static final long MIN_SENSOR_TIME = 12 * 1000 * 1000;

    private final SphericalPositionProvider mPositionProvider;
    private final GestureHandlerView mView;
    private final int mSensorDelay;
    private SensorManager mSensorManager;
    private Sensor mGyroSensor;
    private Sensor mPositionSensor;
    private SensorControllerListener mSensorControllerListener;
    private Display mDisplay;

    /**
     * Timestamp of the previous gyroscope event; 0 means there is none yet, so the next event only
     * records its own timestamp.
     */
    private long mTimestamp;
    private long mTimeSum;
    private float mPitchSum;
    private float mYawSum;
    /**
     * Display rotation at the previous event, starting at 0, the value of Surface.ROTATION_0.
     */
    private int mLastOrientation;

    private Handler mSensorHandler;
    /**
     * Read in startListening to decide whether the rotation-vector sensor is registered, so
     * setUsePositionCorrection has to be called before starting.
     */
    private boolean mUsePositionCorrection;
    /**
     * Set once the absolute pitch has been taken, and cleared on stop so that correction runs
     * again on the next start.
     */
    private boolean mPositionAdjusted;
    private boolean mIsEnabled = true;
    /**
     * Prevents a second startListening from registering again and starting another thread.
     */
    private boolean mIsRegistered;

    /**
     * Looks up the default gyroscope, rotation-vector sensor and display once; the display's
     * rotation is then read on every gyroscope sample.
     */
    public GyroSensorController(GestureHandlerView view,
            SphericalPositionProvider positionProvider, int sensorDelay) {
        super();
        mView = view;
        mPositionProvider = positionProvider;
        mSensorManager = (SensorManager) mView.getContext().getSystemService(
                Context.SENSOR_SERVICE);
        mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mPositionSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mDisplay = ((WindowManager) mView.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        mSensorDelay = sensorDelay;
    }

    public synchronized void startListening() {
        if (mIsEnabled && !mIsRegistered) {
            Log.d(TAG, "Start sensor mode.");
            // Each start runs its own looper thread, which receives all sensor callbacks off the
            // main thread until stopListening quits it.
            HandlerThread sensorThread = new HandlerThread("sensor_handler", Process.THREAD_PRIORITY_DISPLAY);
            sensorThread.start();
            mSensorHandler = new Handler(sensorThread.getLooper());
            // The rotation-vector sensor is registered only for correction. A maximum report
            // latency of 0 asks for events without batching.
            if (mUsePositionCorrection) {
                mSensorManager.registerListener(this, mPositionSensor,
                        mSensorDelay, 0, mSensorHandler);
            }
            mSensorManager.registerListener(this, mGyroSensor,
                    mSensorDelay, 0, mSensorHandler);
            mIsRegistered = true;
        }
    }

    public synchronized void stopListening() {
        if (mIsEnabled) {
            Log.d(TAG, "Stop sensor mode.");
            mSensorManager.unregisterListener(this);
            if (mSensorHandler != null) {
                // quitSafely lets messages already queued run before the thread ends; it is called
                // after unregistering, so no new events arrive.
                mSensorHandler.getLooper().quitSafely();
                mSensorHandler = null;
            }
            // Clearing the timestamp keeps the first event after a restart from integrating over
            // the whole pause.
            mTimestamp = 0;
            mTimeSum = 0;
            mPitchSum = 0;
            mYawSum = 0;
            mPositionAdjusted = false;
            mIsRegistered = false;
        }
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public synchronized void setEnable(boolean isEnabled) {
        if (isEnabled != mIsEnabled) {
            // Stops while still enabled, since stopListening does nothing once disabled;
            // re-enabling does not restart listening.
            if (!isEnabled) {
                stopListening();
            }
            mIsEnabled = isEnabled;
        }
    }

    /**
     * Ready at once without correction; with correction, only after the first rotation-vector
     * event has set the pitch.
     */
    @Override
    public boolean isReady() {
        return !mUsePositionCorrection || mPositionAdjusted;
    }

    @Override
    public void setSensorListener(SensorControllerListener listener) {
        mSensorControllerListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        handleRotationData(event);
        // Until the pitch has been corrected, gyroscope events are dropped entirely, timestamps
        // included, so integration starts only after correction.
        if (!mUsePositionCorrection || mPositionAdjusted) {
            handleGyroData(event);
        }
    }

    private void handleRotationData(SensorEvent event) {
        // One-shot: this check together with the unregister below leaves any later rotation-vector
        // event ignored.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && !mPositionAdjusted) {
            float rmat[] = new float[16];
            float orientationVals[] = new float[3];
            SensorManager.getRotationMatrixFromVector(rmat, event.values);
            // The 16-float array holds the matrix in 4x4 form. After remapping with AXIS_X and
            // AXIS_Z, element 1 of getOrientation is pitch in radians; 0.5 rad becomes about 28.6
            // degrees and is set as the provider's pitch.
            SensorManager.remapCoordinateSystem(
                    rmat, SensorManager.AXIS_X, SensorManager.AXIS_Z, rmat);
            SensorManager.getOrientation(rmat, orientationVals);
            orientationVals[1] = (float) Math.toDegrees(orientationVals[1]);
            Log.d(TAG, "current orientation = " + orientationVals[1]);
            mPositionProvider.setPitch(orientationVals[1]);
            mSensorManager.unregisterListener(this, mPositionSensor);
            mPositionAdjusted = true;
            SensorControllerListener listener = mSensorControllerListener;
            if (listener != null) {
                listener.onSensorReady();
            }
        }
    }

    private void handleGyroData(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            if (mTimestamp != 0) {
                long dT = event.timestamp - mTimestamp;
                // Angular speed in radians per second times elapsed seconds gives radians: 0.5
                // rad/s over 5,000,000 ns is 0.0025 rad, about 0.143 degrees.
                float degreeX = event.values[0] * (dT * NS2S);
                float degreeY = event.values[1] * (dT * NS2S);
                degreeX = (float) Math.toDegrees(degreeX);
                degreeY = (float) Math.toDegrees(degreeY);
                // The sums are applied as one addPitch and one addYaw and then cleared, so nothing
                // reaches the provider between flushes.
                if (updateSensorValues(dT, degreeX, degreeY)) {
                    mPositionProvider.addPitch(mPitchSum);
                    mPositionProvider.addYaw(mYawSum);
                    mPitchSum = 0;
                    mYawSum = 0;
                    mView.requestRender();
                }
            }
            // Stored on every gyroscope event, the first one included, so dT always spans two
            // consecutive events.
            mTimestamp = event.timestamp;
        }
    }

    /**
     * Returns true when the accumulated batch should be flushed to the provider.
     */
    private boolean updateSensorValues(long dT, float degreeX, float degreeY) {
        float pitch = 0;
        float yaw = 0;
        int currentOrientation = mDisplay.getRotation();
        // Device axes swap and change sign with the display rotation. In ROTATION_90, a turn about
        // the device Y axis becomes pitch and one about X becomes negative yaw; any other value
        // leaves both at 0.
        switch (currentOrientation) {
            case Surface.ROTATION_0:
                pitch = -degreeX;
                yaw = -degreeY;
                break;
            case Surface.ROTATION_90:
                pitch = degreeY;
                yaw = -degreeX;
                break;
            case Surface.ROTATION_180:
                pitch = degreeX;
                yaw = degreeY;
                break;
            case Surface.ROTATION_270:
                pitch = -degreeY;
                yaw = degreeX;
                break;
        }

        boolean needToUpdate = false;
        // A rotation change discards the partial sums and time and drops this sample, so motion
        // from before the change is never applied under the new axis mapping.
        if (mLastOrientation != currentOrientation) {
            mPitchSum = 0;
            mYawSum = 0;
            mTimeSum = 0;
        } else {
            mPitchSum += pitch;
            mYawSum += yaw;
            mTimeSum += dT;
            // With events every 5 ms, the time reaches 15 ms on the third integrated event, which
            // exceeds 12 ms, so the flush happens then. The time restarts from 0 rather than
            // carrying the extra 3 ms over.
            if (mTimeSum > MIN_SENSOR_TIME) {
                mTimeSum = 0;
                needToUpdate = true;
            }
        }
        mLastOrientation = currentOrientation;
        return needToUpdate;
    }

    @Override
    public void setUsePositionCorrection(boolean usePositionCorrection) {
        mUsePositionCorrection = usePositionCorrection;
    }
}
