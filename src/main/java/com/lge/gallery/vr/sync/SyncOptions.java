/*
 * Carries a cancel flag that a command sets and that its running sync loop polls.
 */
package com.lge.gallery.vr.sync;

public class SyncOptions {

    private boolean mIsCanceled;

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void requestCancel() {
        mIsCanceled = true;
    }
}
