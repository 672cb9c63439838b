/*
 * Adds a switch for position correction to the sensor controller contract.
 */
package com.lge.gallery.vr.viewer.controller;

public interface PositionSensorController extends SensorController {

    void setUsePositionCorrection(boolean use);

}
