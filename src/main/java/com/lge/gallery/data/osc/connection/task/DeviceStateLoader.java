/*
 * Runs a background loop that polls the camera state once a second between resume() and pause()
 * and turns the changes it sees across polls into listener calls. Each poll asks OscController for
 * the state and compares its fingerprint with the last one seen. On a first answer, or when the
 * storage flag is set, it also fetches the supported storage list. A transport failure marks the
 * loader disconnected, and the next good poll reports a fresh connection. mConnected and mListener
 * are volatile because both the poll thread and callers touch them.
 */
package com.lge.gallery.data.osc.connection.task;

import android.content.Context;
import android.util.Log;

import com.lge.gallery.data.osc.connection.OscController;
import com.lge.gallery.data.osc.connection.OscException;
import com.lge.gallery.data.osc.connection.OscIOException;
import com.lge.gallery.data.osc.connection.entry.StateResponseBody;
import com.lge.gallery.data.osc.connection.listener.DeviceStateListener;
import com.lge.gallery.util.OscUtils;

/**
 * Polls /osc/state while resumed and tells its listener when the camera comes and goes, when its
 * state fingerprint changes and when its storage changes. The listener is called on the polling
 * thread.
 */
public class DeviceStateLoader {
    private static final String TAG = "DeviceStateLoader";
    /**
     * Delay after each poll, in milliseconds, so polls are at least this far apart.
     */
    private static final long POLL_INTERVAL_MS = 1000;

    private final OscController mController;
    private volatile DeviceStateListener mListener;
    private volatile boolean mConnected;
    /**
     * Guarded by the synchronized resume and pause; non-null while a loop runs.
     */
    private Thread mThread;
    /**
     * Read and written only on the poll thread.
     */
    private String mFingerprint;

    public DeviceStateLoader(Context context) {
        mController = OscController.getInstance(context);
    }

    public void setDeviceStateListener(DeviceStateListener listener) {
        mListener = listener;
    }

    /**
     * False from resume() until the first good poll, and again after a transport failure.
     */
    public boolean isDeviceConnected() {
        return mConnected;
    }

    /**
     * Starts polling. The first answer is always reported as a connection and a storage change.
     */
    public synchronized void resume() {
        if (mThread != null) {
            return;
        }
        // Reset so the first answer after every resume is reported as a connection, even if the
        // camera never went away.
        mConnected = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The interrupt flag is checked before each poll, so a pause() that lands during a
                // poll ends the loop before the next one.
                while (!Thread.currentThread().isInterrupted()) {
                    poll();
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // Sleep clears the interrupt flag when it throws, so returning here is
                        // what ends the loop; without the return it would keep polling.
                        return;
                    }
                }
            }
        }, TAG);
        mThread.start();
    }

    public synchronized void pause() {
        if (mThread != null) {
            // The interrupt ends the loop at its next check or sleep. pause does not wait, so a
            // poll already running may still finish and call the listener.
            mThread.interrupt();
            // Cleared so that a later resume() starts a new thread.
            mThread = null;
        }
    }

    private void poll() {
        try {
            StateResponseBody body = mController.getState();
            // A missing state object counts as no storage change.
            boolean storageChanged = body.getState() != null && body.getState().getStorageChanged();
            // First good answer since resume or since a disconnect. The name is fetched before
            // mConnected is set, so if getDeviceName throws, the next poll retries the whole
            // connection.
            if (!mConnected) {
                String name = mController.getDeviceName();
                mConnected = true;
                mFingerprint = body.getFingerprint();
                // A new connection always triggers a storage query, whatever the flag says.
                storageChanged = true;
                // The listener is read once into a local, so one cleared on another thread between
                // the check and the call is never invoked as null.
                DeviceStateListener listener = mListener;
                if (listener != null) {
                    listener.onDeviceConnected(name, OscUtils.getDeviceId());
                }
            } else if (body.getFingerprint() != null
                    && !body.getFingerprint().equals(mFingerprint)) {
                // A null fingerprint is ignored and the last known one is kept; the first poll's
                // fingerprint is only a baseline and is not reported as a change.
                mFingerprint = body.getFingerprint();
                DeviceStateListener listener = mListener;
                if (listener != null) {
                    listener.onDeviceStateChanged(mFingerprint);
                }
            }
            if (storageChanged) {
                // Fetched after the connect or state callback, so listeners get onDeviceConnected
                // before the storage list.
                String[] storage = mController.getSupportedStorage();
                DeviceStateListener listener = mListener;
                if (listener != null) {
                    listener.onDeviceStorageChanged(storage);
                }
            }
        } catch (OscException e) {
            // The camera answered with an error; it is only logged, and the connection state and
            // fingerprint stay as they were.
            Log.w(TAG, "state failed: " + e.getMessage());
        } catch (OscIOException e) {
            // Only the change from connected to disconnected is reported, so repeated failures
            // while disconnected stay silent.
            if (mConnected) {
                mConnected = false;
                DeviceStateListener listener = mListener;
                if (listener != null) {
                    listener.onDeviceDisconnected();
                }
            }
        }
    }
}
