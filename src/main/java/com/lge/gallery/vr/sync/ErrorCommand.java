/*
 * A sync command of type ERROR that does nothing when run or canceled and asks for a one-second
 * wait.
 */
package com.lge.gallery.vr.sync;

public class ErrorCommand implements SyncCommand {

    @Override
    public void execute() {
        // do nothing
    }

    @Override
    public SyncType getType() {
        return SyncType.ERROR;
    }

    @Override
    public long getWaitTimeInMs() {
        return 1000;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
