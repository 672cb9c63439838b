package com.lge.gallery.vr.sync;

/**
 * <p>
 * Executing a command command by command.
 * </p>
 */
public interface SyncJobRunner {
    public void startSync();

    public void notifyNewJob();

    public void stopSync();

    /**
     * The command being executed now; callers handle null.
     */
    public SyncCommand getCurrentSyncCommand();
}
