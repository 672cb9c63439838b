/*
 * Contract for an input source that can be started, stopped, enabled, checked for readiness and
 * given a listener.
 */
package com.lge.gallery.vr.viewer.controller;

public interface SensorController {

    void startListening();

    void stopListening();

    boolean isEnabled();

    void setEnable(boolean enable);

    boolean isReady();

    void setSensorListener(SensorControllerListener listener);

}
