/*
 * A sync command of type UPDATE. When run, it deletes VR provider rows whose MediaStore item is
 * gone, through syncExistFiles, and logs how long that took. cancel() stops that loop at its next
 * row, and the command asks for no wait.
 */
package com.lge.gallery.vr.sync;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * <p>
 * Updates removed items.
 * </p>
 */
public class UpdateCommand implements SyncCommand {
    private static final String TAG = "UpdateCommand";

    private SyncOptions mOptions = new SyncOptions();

    private Context mContext;

    public UpdateCommand(Context context) {
        mContext = context;
    }

    @Override
    public void execute() {
        long startTime = SystemClock.uptimeMillis();
        LocalMediaSynchronize.syncExistFiles(mContext, mOptions);
        long endTime = SystemClock.uptimeMillis();

        Log.d(TAG, "Sync : " + (endTime - startTime) + " ms");
    }

    @Override
    public SyncType getType() {
        return SyncType.UPDATE;
    }

    @Override
    public long getWaitTimeInMs() {
        return 0;
    }

    @Override
    public void cancel() {
        mOptions.requestCancel();
    }
}
