package com.lge.gallery.vr.sync;

/**
 * <p>
 * A single sync command. The priority to be processed is determined by the
 * type and the command scheduler.
 * </p>
 */
public interface SyncCommand {
    public void execute();

    public SyncType getType();

    public long getWaitTimeInMs();

    /**
     * Asks the command to stop; a command may ignore it.
     */
    public void cancel();
}
