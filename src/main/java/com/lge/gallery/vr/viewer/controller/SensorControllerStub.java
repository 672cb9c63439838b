/*
 * Sensor controller with no real behavior: it always reports itself enabled and ready, ignores
 * stop and enable calls, and signals readiness as soon as listening starts.
 */
package com.lge.gallery.vr.viewer.controller;

public class SensorControllerStub implements SensorController {

    private SensorControllerListener mSensorControllerListener;

    @Override
    public void startListening() {
        // With no listener set, starting does nothing, and a set listener is called again on every
        // start.
        if (mSensorControllerListener != null) {
            mSensorControllerListener.onSensorReady();
        }
    }

    @Override
    public void stopListening() {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnable(boolean enable) {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setSensorListener(SensorControllerListener listener) {
        mSensorControllerListener = listener;
    }

}
