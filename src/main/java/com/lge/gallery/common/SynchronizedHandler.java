/*
 * Runs every message of a handler while the given Lockable is locked, so that message handling
 * never overlaps other code that takes the same lock.
 */
package com.lge.gallery.common;

import android.os.Handler;
import android.os.Message;

/**
 * A handler on the calling thread's looper that handles each message while holding the lock.
 */
public class SynchronizedHandler extends Handler {
    private static final String TAG = "SynchronizedHandler";

    private final Lockable mLock;

    public SynchronizedHandler(Lockable lock) {
        mLock = lock;
    }

    @Override
    public void dispatchMessage(Message msg) {
        mLock.lockResources();
        // The finally block unlocks even when the handler throws, so a failing message never
        // leaves the resources locked.
        try {
            super.dispatchMessage(msg);
        } finally {
            mLock.unlockResources();
        }
    }
}
