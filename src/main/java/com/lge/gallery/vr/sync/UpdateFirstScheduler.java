/*
 * Turns sync events into a deque of commands, with UPDATE commands at the head and FIND_NEW
 * commands at the tail, so removals run before new media is searched. notifyEvent first compares
 * MediaStore's current summary with the stored sync point and queues nothing when both match. An
 * error summary queues an ErrorCommand at the head instead. Every public method is synchronized on
 * the instance, so events can be added while other threads peek at or take commands.
 */
package com.lge.gallery.vr.sync;

import android.os.SystemClock;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * <p>
 * Sequence of execution :
 * </p>
 * <ol>
 * <li>Remove if there is unused item in the database.
 * <li>Insert under unused item in the database.
 * </ol>
 */
public class UpdateFirstScheduler implements CommandScheduler {
    private static final String TAG = "UpdateFirstScheduler";

    private static final boolean DEBUG = false;

    /**
     * <p>
     * Used a double-ended queue of commands.
     * </p>
     * <ul>
     * <li>Select the command from the head of the queue.
     * <li>The command added first has higher priority.
     */
    private ArrayDeque<SyncCommand> mCommandDeque;

    private final EventInterpreter mInterpreter;

    private GalleryApp mApplication;

    public UpdateFirstScheduler(GalleryApp app,
            EventInterpreter interpreter) {
        mCommandDeque = new ArrayDeque<SyncCommand>();
        mApplication = app;
        mInterpreter = interpreter;
    }

    @Override
    public synchronized void notifyEvent(SyncEvent event) {
        long startTime = SystemClock.uptimeMillis();

        SyncStateMonitor monitor = SyncStateMonitor
                .getInstance(mApplication.getAndroidContext());
        SyncInfoProvider.UpdateInfo info = SyncInfoProvider
                .getUpdateInfo(mApplication.getContentResolver());
        // (-1, -1) is the pair getUpdateInfo returns on an exception.
        if (info.lastAddedTimeInSec < 0 && info.totalCount < 0) {
            mCommandDeque.addFirst(new ErrorCommand());
        } else if (info.lastAddedTimeInSec != monitor.getLastSyncTime() ||
                info.totalCount != monitor.getLastMediaCount()) {
            // A change in either the largest added time or the count triggers scheduling; for
            // example, a deletion lowers the count while the time stays the same.
            parseEvent(event, info);
        } else {
            Log.d(TAG, "Maybe no updated. Skip update.");
        }

        if (DEBUG) {
            Log.d(TAG, "Queue size : " + mCommandDeque.size() + "("
                + (SystemClock.uptimeMillis() - startTime) + ")");
        }
    }

    /**
     * FULL_SYNC adds both an update and a find-new command. At most one update waits at the head
     * and one find-new at the tail, since a new command replaces the pending one of its kind.
     */
    private void parseEvent(SyncEvent event, SyncInfoProvider.UpdateInfo info) {
        ArrayList<SyncType> types = mInterpreter.interpret(event);
        for (SyncType type : types) {
            if (type == SyncType.UPDATE || type == SyncType.FULL_SYNC) {
                if (!(mCommandDeque.isEmpty()) &&
                        mCommandDeque.peekFirst().getType() == SyncType.UPDATE) {
                    // Replace the pending update command at the head.
                    mCommandDeque.pollFirst();
                }
                // Added at the head, so it runs before any queued find-new.
                mCommandDeque.addFirst(
                        new UpdateCommand(mApplication.getAndroidContext()));

                if (DEBUG) Log.d(TAG, "Add update : " + mCommandDeque.size());
            }

            if (type == SyncType.FIND_NEW || type == SyncType.FULL_SYNC) {
                if (!(mCommandDeque.isEmpty()) &&
                        mCommandDeque.peekLast().getType()
                                == SyncType.FIND_NEW) {
                    // Replace the pending find-new command at the tail.
                    mCommandDeque.pollLast();
                }
                // The command carries this event's summary, so the sync point it stores on
                // completion matches the latest event.
                mCommandDeque.addLast(
                        new FindNewCommand(
                                mApplication.getAndroidContext(),
                                mApplication.getDataManager(),
                                info.lastAddedTimeInSec,
                                info.totalCount));

                if (DEBUG) Log.d(TAG,
                        "Add new find : " + mCommandDeque.size());
            }
        }
    }

    @Override
    public synchronized SyncCommand getNext() {
        // Returns null when the deque is empty.
        return mCommandDeque.pollFirst();
    }

    @Override
    public synchronized SyncCommand peekNext() {
        return mCommandDeque.peekFirst();
    }

    @Override
    public synchronized void clear() {
        mCommandDeque.clear();
    }
}
