/*
 * Callback through which a sensor controller reports that it is ready.
 */
package com.lge.gallery.vr.viewer.controller;

public interface SensorControllerListener {

    void onSensorReady();

}
