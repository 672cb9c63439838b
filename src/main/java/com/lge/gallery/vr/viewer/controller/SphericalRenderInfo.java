/*
 * Gives access to a spherical position provider and a list of sensor controllers.
 */
package com.lge.gallery.vr.viewer.controller;

import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

import java.util.List;

public interface SphericalRenderInfo {

    SphericalPositionProvider getPositionProvider();

    List<SensorController> getSensorControllers();

}
