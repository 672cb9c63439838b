/*
 * Contract for an object that exposes a VirtualCamera through getCamera and changes its angles and
 * distance. Changes can be applied directly, computed from input deltas, or computed lazily from
 * velocities and times. It also registers and unregisters change listeners.
 */
package com.lge.gallery.vr.viewer.sight;

public interface SphericalPositionProvider {
	void setPitch(float pitch);
	void addPitch(float degrees);
	void addYaw(float degrees);
	void addRoll(float degrees);
	void computeRotateLazy(float velX, float velY);
	void computeRotate(float dx, float dy, float reference);
	void computeDistance(float diff);
	boolean updatePosition(long lastFrame);
	void computeDistanceLazy(long curTimeInMillis);
	void stopLazyComputation();
	VirtualCamera getCamera();
	void setPreferredDistance(float preferredDistance);
	void registerChangeListener(OnSphericalPositionChangedListener listener);
	void unregisterChangeListener(OnSphericalPositionChangedListener listener);
}
