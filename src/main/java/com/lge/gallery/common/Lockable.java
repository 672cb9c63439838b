/*
 * A lock and unlock pair that SynchronizedHandler wraps around each message it dispatches.
 */
package com.lge.gallery.common;

/**
 * Something whose resources are locked while another thread updates them.
 */
public interface Lockable {
    void lockResources();

    void unlockResources();
}
