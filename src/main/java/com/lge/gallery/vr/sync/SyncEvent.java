package com.lge.gallery.vr.sync;

/**
 * <p>
 * Represents the event when the media database is changed.
 * </p>
 */
public enum SyncEvent {
    UPDATE_IMAGE,
    UPDATE_VIDEO,
    START_FORCE_SYNC,
    /**
     * Any event not named in FifoInterpreter maps to an update only.
     */
    PERIODIC_SYNC;
}
