/*
 * Android service that runs sync commands on a background thread, triggered by media store changes
 * and by each start or bind. onCreate builds a command scheduler, wraps it in a sync scheduler
 * driven by SyncServiceThread, starts syncing and watches the external image and video tables. A
 * media change posts an image-update event, while starts and binds post a forced sync. The worker
 * takes commands off the queue, merges same-type ones that arrive during their wait, executes them
 * and sleeps when the queue is empty; isScanning reports whether work is queued or running.
 */
package com.lge.gallery.vr.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.vr.provider.VrContentProvider;
import com.lge.gallery.vr.sync.CancelableSyncScheduler;
import com.lge.gallery.vr.sync.CommandScheduler;
import com.lge.gallery.vr.sync.FifoInterpreter;
import com.lge.gallery.vr.sync.SyncCommand;
import com.lge.gallery.vr.sync.SyncEvent;
import com.lge.gallery.vr.sync.SyncJobRunner;
import com.lge.gallery.vr.sync.SyncScheduler;
import com.lge.gallery.vr.sync.UpdateFirstScheduler;

public class BackgroundSyncService extends Service {
    private static final String TAG = "BackgroundSyncService";
    private static final Uri MEDIA_IMAGE = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri MEDIA_VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final String OPERATION_KEY = "operation";
    public static final String OPERATION_MODE_FULL_SYNC = "syncAll";

    private CommandScheduler mCommandScheduler;
    private SyncScheduler mScheduler;
    private IBinder mLocalBinder = new SyncServiceBinder();
    private ContentObserver mMediaDBObserver;
    /**
     * Written by the worker thread and read by isScanning on other threads, so it is volatile.
     */
    private volatile boolean mIsScanning;

    @Override
    public void onCreate() {
        super.onCreate();
        // Observer callbacks run on the main thread through this Handler.
        mMediaDBObserver = new ContentObserver(new Handler(getMainLooper())) {

            @Override
            public void onChange(boolean selfChange) {
                // The one-argument form forwards to the two-argument one, so both paths post the
                // same event.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.d(TAG, "DB is changed.");
                mScheduler.notifyEvent(SyncEvent.UPDATE_IMAGE);
            }
        };
        // mCommandScheduler is shared: the worker thread pulls commands from it, and isScanning
        // peeks at it.
        mCommandScheduler = new UpdateFirstScheduler((GalleryApp) getApplication(), new FifoInterpreter());
        mScheduler = new CancelableSyncScheduler(mCommandScheduler, new SyncServiceThread(mCommandScheduler));
        mScheduler.startSync();

        // Observers are registered only after mScheduler exists, because onChange uses it. Passing
        // true also reports changes on descendant Uris, such as single items.
        getContentResolver().registerContentObserver(
                MEDIA_IMAGE, true, mMediaDBObserver);
        getContentResolver().registerContentObserver(
                MEDIA_VIDEO, true, mMediaDBObserver);
        Log.d(TAG, "Service is created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Sync all by start service");
        mScheduler.notifyEvent(SyncEvent.START_FORCE_SYNC);
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also forces a sync, even when the service is already running.
        mScheduler.notifyEvent(SyncEvent.START_FORCE_SYNC);
        return mLocalBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service is destroyed.");
        getContentResolver().unregisterContentObserver(mMediaDBObserver);
        // Stopping wakes the worker so it leaves its loop; a command already executing runs to
        // completion first.
        mScheduler.stopSync();
    }

    public class SyncServiceBinder extends Binder {
        public BackgroundSyncService getService() {
            return BackgroundSyncService.this;
        }
    }

    /**
     * True while the worker holds or waits on a command, while mScheduler's size is above zero, or
     * while a command is queued. Checking all three covers the hand-offs between the schedulers
     * and the thread.
     */
    public boolean isScanning() {
        return mIsScanning || mScheduler.size() > 0
                || mCommandScheduler.peekNext() != null;
    }

    private class SyncServiceThread implements SyncJobRunner, Runnable {

        /**
         * Shadows the outer mScheduler: inside this class the name refers to the command queue,
         * not the sync scheduler.
         */
        private CommandScheduler mScheduler;
        private Thread mThread;
        private boolean mIsAlive;
        /**
         * Guards the idle wait; notifyNewJob and stopSync notify on it.
         */
        private Object mLock = new Object();
        /**
         * Serializes startSync against stopSync when they set mIsAlive and mThread.
         */
        private final Object mLifecycleLock = new Object();
        private SyncCommand mCurrentCommand;

        public SyncServiceThread(CommandScheduler scheduler) {
            mScheduler = scheduler;
        }

        @Override
        public void run() {
            while (mIsAlive) {
                // Set before the command leaves the queue, so isScanning() has no gap.
                mIsScanning = true;
                SyncCommand command = mScheduler.getNext();
                if (command == null) {
                    // The wait uses mLock, which notifyNewJob and stopSync notify. When the queue
                    // is empty, listeners on the provider Uri are told before the thread sleeps.
                    // The queue and mIsAlive are checked again under the lock, so a job or stop
                    // that came after getNext is not missed.
                    synchronized (mLock) {
                        mIsScanning = false;
                        try {
                            getContentResolver().notifyChange(VrContentProvider.getContentUri(), null);
                            if (mIsAlive && mScheduler.peekNext() == null) {
                                mLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                // Published for getCurrentSyncCommand, which other threads read without a lock.
                mCurrentCommand = command;
                // Merge consecutive commands of the same type that arrive during the wait
                if (command.getWaitTimeInMs() > 0) {
                    SyncCommand peekedCommand = command;
                    do {
                        // Each pass sleeps for the current command's wait time. If the next queued
                        // command has the same type, it is taken off the queue and replaces the
                        // current one, and the wait repeats. For example, three same-type commands
                        // at 500 ms each delay execution by about 1500 ms, and only the last one
                        // executes.
                        SystemClock.sleep(peekedCommand.getWaitTimeInMs());
                        peekedCommand = mScheduler.peekNext();
                        if (peekedCommand == null
                                || command.getType() != peekedCommand
                                        .getType()) {
                            break;
                        }
                        command = mScheduler.getNext();
                        mCurrentCommand = command;
                    } while (true);
                }
                // Commands execute on this thread one at a time, so a long command delays the next
                // getNext and keeps isScanning true.
                command.execute();
            }
        }

        @Override
        public void startSync() {
            synchronized (mLifecycleLock) {
                // A call made while the thread exists does nothing; after stopSync clears mThread,
                // a later call starts a new thread.
                if (mThread == null) {
                    mIsAlive = true;
                    mThread = new Thread(this);
                    mThread.start();
                } else {
                    return;
                }
            }
        }

        @Override
        public void stopSync() {
            synchronized (mLifecycleLock) {
                mIsAlive = false;
            }
            synchronized (mLock) {
                mLock.notifyAll();
            }
            mThread = null;
        }

        @Override
        public void notifyNewJob() {
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Override
        public SyncCommand getCurrentSyncCommand() {
            return mCurrentCommand;
        }
    }
}
