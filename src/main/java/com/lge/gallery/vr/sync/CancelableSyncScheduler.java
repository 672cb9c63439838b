package com.lge.gallery.vr.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Feeds events from a queue to the command scheduler on its own thread, and wakes the job runner
 * after each event it hands on.
 */
public class CancelableSyncScheduler implements SyncScheduler, Runnable {
    private static final String TAG = CancelableSyncScheduler.class.getSimpleName();

    private LinkedBlockingQueue<SyncEvent> mEventQueue;
    private final CommandScheduler mScheduler;
    private final SyncJobRunner mSyncJobRunner;

    private Thread mCommandThread;
    private boolean mStopRequest;

    public CancelableSyncScheduler(CommandScheduler scheduler,
            SyncJobRunner jobRunner) {
        mEventQueue = new LinkedBlockingQueue<SyncEvent>();
        mScheduler = scheduler;
        mSyncJobRunner = jobRunner;
    }

    @Override
    public void notifyEvent(SyncEvent event) {
        // The add and notify both hold the queue's monitor, so the command thread waiting on it in
        // run() is woken for this event.
        synchronized (mEventQueue) {
            mEventQueue.add(event);
            mEventQueue.notifyAll();
        }
    }

    @Override
    synchronized public void startSync() {
        // Only one command thread runs at a time; calling this again while running does nothing.
        if (mCommandThread == null) {
            mStopRequest = false;
            // Events queued before the start are dropped.
            mEventQueue.clear();
            mCommandThread = new Thread(this);
            mCommandThread.start();
            mSyncJobRunner.startSync();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    synchronized public void stopSync() {
        // Does nothing when not started. Clearing mCommandThread lets a later startSync() create a
        // fresh thread.
        if (mCommandThread != null) {
            mSyncJobRunner.stopSync();
            mStopRequest = true;
            // The command thread waiting on the queue is woken so that it sees the stop request.
            synchronized (mEventQueue) {
                mEventQueue.clear();
                mEventQueue.notifyAll();
            }
            mScheduler.clear();
            mCommandThread = null;
        }
    }

    @Override synchronized
    public int size() {
        return mEventQueue.size();
    }

    @Override
    public void run() {
        Log.d(TAG, "Start sync scheduler");
        while (!mStopRequest) {
            synchronized (mEventQueue) {
                // With an empty queue the thread blocks here until notifyEvent() adds an event.
                // The stop request is checked under the lock, so a stopSync() that came after the
                // loop's check is not missed.
                if (mEventQueue.isEmpty() && !mStopRequest) {
                    try {
                        Log.d(TAG, "wait");
                        mEventQueue.wait();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Fail to wait");
                    }
                }

                SyncEvent event = mEventQueue.peek();
                // Woken by stopSync with nothing queued.
                if (event == null) {
                    continue;
                }
                Log.d(TAG, "Event is processed.");
                mScheduler.notifyEvent(event);
                // The event leaves the queue only once its commands are queued, so size() and the
                // queued commands together report pending work without a gap.
                mEventQueue.poll();
                mSyncJobRunner.notifyNewJob();
            }

            SyncCommand lastCommeand = mSyncJobRunner.getCurrentSyncCommand();
            SyncCommand command = mScheduler.peekNext();
            // When an UPDATE is current and another UPDATE is next in the scheduler, the current
            // one is cancelled so the newer one takes its place.
            if (lastCommeand != null && command != null) {
                if (lastCommeand.getType() == SyncType.UPDATE &&
                        command.getType() == SyncType.UPDATE) {
                    lastCommeand.cancel();
                } else if (lastCommeand.getType() == SyncType.FIND_NEW &&
                        command.getType() == SyncType.FIND_NEW) {
                }
            }
        }
    }
}
