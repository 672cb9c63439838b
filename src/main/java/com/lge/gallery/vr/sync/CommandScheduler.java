package com.lge.gallery.vr.sync;

/**
 * <p>
 * This class determines what will be synced. {@link SyncEvent} is sent to the
 * scheduler. Then, the scheduler decides what is required to sync the changed
 * media database.
 * </p>
 */
public interface CommandScheduler {
    public void notifyEvent(SyncEvent event);

    /**
     * getNext removes the next command; peekNext returns it without removing it.
     */
    public SyncCommand getNext();

    public SyncCommand peekNext();

    public void clear();
}
