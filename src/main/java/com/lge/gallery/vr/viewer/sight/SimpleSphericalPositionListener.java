/*
 * An implementation of OnSphericalPositionChangedListener that does nothing, so a subclass can
 * override only the callbacks it needs.
 */
package com.lge.gallery.vr.viewer.sight;

public class SimpleSphericalPositionListener implements OnSphericalPositionChangedListener {
	@Override
	public void onPitchChanged(float before, float request, float approved) {}
	@Override
	public void onYawChanged(float before, float request, float approved) {}
	@Override
	public void onRollChanged(float before, float request, float approved) {}
	@Override
	public void onFovChanged(float before, float request, float approved) {}
	
}
