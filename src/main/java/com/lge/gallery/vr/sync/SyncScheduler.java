package com.lge.gallery.vr.sync;

/**
 * <p>
 * This class receives {@link SyncEvent}. The scheduler sorts commands, then
 * executes them one by one.
 * </p>
 * <p>
 * <ul>
 * <li>When the sync scheduler is destroyed, all pending commands are removed in
 * queue immediately. But if already running command is executed in command
 * thread, it might not stopped even if the command thread is interrupted.
 * <li>Each synchronize method is reentrant mutex.
 * </ul>
 * </p>
 */
public interface SyncScheduler {
    public void notifyEvent(SyncEvent event);

    public void startSync();

    public void pause();

    public void resume();

    public void stopSync();

    /**
     * Counts events not yet passed to the command scheduler, not queued commands.
     */
    public int size();
}
