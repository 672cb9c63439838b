/*
 * Acts as a sensor controller by running a background thread that calls requestRender on the
 * gesture view at a capped rate. The thread runs only between startListening and stopListening
 * while enabled. isReady is always true and a set listener is never called.
 */
package com.lge.gallery.vr.viewer.controller;

import android.os.SystemClock;
import android.util.Log;

import com.lge.gallery.vr.viewer.view.GestureHandlerView;

public class VirtualSensorController implements SensorController {

    private static final String TAG = "VirtualSensorController";
    private static final int MAX_FPS = 60;
    private final int mRefreshInterval;
    private final GestureHandlerView mView;
    private RefreshThread mUpdateThread;
    private boolean mIsEnabled;

    public VirtualSensorController(GestureHandlerView view, int fps) {
        mView = view;
        // The rate is capped at 60, and the sleep is one millisecond under the frame period: 60
        // gives 15 ms and 30 gives 32 ms.
        fps = fps < MAX_FPS ? fps : MAX_FPS;
        mRefreshInterval = (int) (1000.0 / fps) - 1;
    }

    @Override
    public synchronized void startListening() {
        // Does nothing while disabled or while this controller already holds a thread.
        if (mIsEnabled && mUpdateThread == null) {
            mUpdateThread = new RefreshThread();
            mUpdateThread.start();
        }

    }

    @Override
    public synchronized void stopListening() {
        if (mIsEnabled && mUpdateThread != null) {
            // Only clears the flag, so the thread exits after its current sleep; a quick restart
            // can overlap it briefly with a new thread.
            mUpdateThread.mIsRunning = false;
            mUpdateThread = null;
        }
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public synchronized void setEnable(boolean enable) {
        // Disabling stops a running thread first, as stopListening does nothing once disabled.
        if (!enable) {
            stopListening();
        }
        Log.d(TAG, "Virtual Sensor : " + enable);
        mIsEnabled = enable;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setSensorListener(SensorControllerListener listener) {

    }

    private class RefreshThread extends Thread {

        /**
         * Volatile so the loop sees the flag that stopListening clears from another thread.
         */
        private volatile boolean mIsRunning;

        RefreshThread() {
            mIsRunning = true;
        }

        @Override
        public void run() {
            while (mIsRunning) {
                mView.requestRender();
                SystemClock.sleep(mRefreshInterval);
            }
        }
    }
}
