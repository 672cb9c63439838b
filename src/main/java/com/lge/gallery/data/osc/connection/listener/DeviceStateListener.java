/*
 * Callbacks for camera connection, disconnection, state-fingerprint and storage changes;
 * implementations must expect calls off the main thread.
 */
package com.lge.gallery.data.osc.connection.listener;

/**
 * Told by DeviceStateLoader what happens to the camera. Calls come from the loader's thread.
 */
public interface DeviceStateListener {
    void onDeviceConnected(String deviceName, String deviceId);

    void onDeviceDisconnected();

    void onDeviceStateChanged(String stateId);

    void onDeviceStorageChanged(String[] supportedStorage);
}
