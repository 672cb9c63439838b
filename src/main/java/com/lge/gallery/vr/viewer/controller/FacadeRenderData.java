/*
 * Builds the input controllers for one spherical view, all feeding the same
 * SphericalPositionProvider, and adds each one to a shared list. Callers create the controllers
 * they want, then walk getSensorControllers to start or stop them together. The typed getters
 * return single controllers and give null until the matching create call has run.
 */
package com.lge.gallery.vr.viewer.controller;

import android.hardware.SensorManager;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.view.GestureHandlerView;
import com.lge.gallery.vr.viewer.view.HoldHandleableGestureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FacadeRenderData implements SphericalRenderInfo {

    /**
     * Synchronized wrapper: single adds and reads lock internally, but code that iterates the
     * returned list has to hold the list's own lock, as Collections.synchronizedList requires.
     */
    private List<SensorController> mSensorList;
    private final SphericalPositionProvider mPositionProvider;
    private GesturePositionController mGestureController;
    private PositionSensorController mGyroController;
    private VirtualSensorController mVirtualController;

    public FacadeRenderData(SphericalPositionProvider posProvider) {
        mSensorList = Collections.synchronizedList(new ArrayList<SensorController>());
        mPositionProvider = posProvider;
    }

    /**
     * Calling a create method again replaces what the getter returns, while the earlier controller
     * stays in the list alongside the new one.
     */
    public void createGestureController(GestureHandlerView view) {
        mGestureController = new GesturePositionController(view, mPositionProvider);
        mSensorList.add(mGestureController);
    }

    public void createGestureController(GestureHandlerView view,
            HoldHandleableGestureListener listener) {
        mGestureController = new GesturePositionController(view, mPositionProvider, listener);
        mSensorList.add(mGestureController);
    }

    public void createSensorController(GestureHandlerView view, int sensorDelay) {
        mGyroController = new GyroSensorController(view, mPositionProvider, sensorDelay);
        mSensorList.add(mGyroController);
    }

    public void createRefreshController(GestureHandlerView view, int maxFps) {
        mVirtualController = new VirtualSensorController(view, maxFps);
        mSensorList.add(mVirtualController);
    }

    public void createSensorController(GestureHandlerView view) {
        // Defaults to the fastest rate that SensorManager offers.
        createSensorController(view, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public GesturePositionController getGestureController() {
        return mGestureController;
    }

    public PositionSensorController getGyroController() {
        return mGyroController;
    }

    public VirtualSensorController getRefreshController() {
        return mVirtualController;
    }

    public SphericalPositionProvider getPositionProvider() {
        return mPositionProvider;
    }

    public List<SensorController> getSensorControllers() {
        return mSensorList;
    }

}
