package com.lge.gallery.vr.viewer.sight;

/**
 * Moves a VirtualCamera around the sphere. SphereDrawer hands it to the current VrImage and
 * removes it when the image is replaced.
 */
public interface SphericalPositionProvider {
	void setPitch(float setTo);
	void addPitch(float addTo);
	void addYaw(float addTo);
	void addRoll(float addTo);
	void computeRotateLazy(float newX, float newY);
	void computeRotate(float rotateX, float rotateY, float rotateZ);
	void computeDistance(float addTo);
	boolean updatePosition(long lastFrame);
	void computeDistanceLazy(long updateDiff);
	void stopLazyComputation();
	VirtualCamera getCamera();
	void setPreferredDistance(float preferredDistance);
	void registerChangeListener(OnSphericalPositionChangedListener listener);
	void unregisterChangeListener(OnSphericalPositionChangedListener listener);
}
