/*
 * Callbacks for changes to pitch, yaw, roll and field of view, each with the before, requested and
 * approved values.
 */
package com.lge.gallery.vr.viewer.sight;

public interface OnSphericalPositionChangedListener {
	void onPitchChanged(float before, float request, float approved);
	void onYawChanged(float before, float request, float approved);
	void onRollChanged(float before, float request, float approved);
	void onFovChanged(float before, float request, float approved);
}
