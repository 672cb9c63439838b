package com.lge.gallery.vr.sync;

/**
 * <p>
 * Determines the type of a sync command.
 * </p>
 */
public enum SyncType {
    UPDATE,
    FIND_NEW,
    FULL_SYNC,
    /**
     * Reported by ErrorCommand and never produced by FifoInterpreter.
     */
    ERROR;
}
