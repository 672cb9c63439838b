package com.lge.stitching;

import android.content.Context;

import com.lge.gallery.custom.stitching.IStitchingManager;
import com.lge.gallery.custom.stitching.listener.StitchingListener;

/**
 * Stand-in for the vendor's stitching engine, a device library that is not available here. It
 * accepts items up to the engine's largest frame, and a stitch walks its progress from 0 to 100
 * on its own thread (pausable) and completes on the same file, which is kept as downloaded.
 */
public class StitchingEngine implements IStitchingManager {
    private static final int MAX_WIDTH = 3840;
    private static final int MAX_HEIGHT = 1920;
    private static final int STEP_MS = 10;

    private StitchingListener mListener;
    private Thread mThread;
    private boolean mPaused;

    @Override
    public boolean isSupportStitching() {
        return true;
    }

    @Override
    public boolean isStitchingSupportedItem(int width, int height, int option) {
        return width > 0 && height > 0 && width <= MAX_WIDTH && height <= MAX_HEIGHT;
    }

    @Override
    public synchronized void setListener(StitchingListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void startStitching(final String path, Context context) {
        release();
        mPaused = false;
        final StitchingListener listener = mListener;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStartStitching();
                try {
                    for (int progress = 0; progress <= 100; progress += 10) {
                        waitWhilePaused();
                        listener.onProgressStitching(progress);
                        Thread.sleep(STEP_MS);
                    }
                } catch (InterruptedException e) {
                    listener.onCancelStitching();
                    return;
                }
                listener.onCompleteStitching(path);
            }
        }, "StitchingEngine");
        mThread.start();
    }

    private synchronized void waitWhilePaused() throws InterruptedException {
        while (mPaused) {
            wait();
        }
    }

    @Override
    public synchronized void pauseStitching() {
        mPaused = true;
    }

    @Override
    public synchronized void resumeStitching() {
        mPaused = false;
        notifyAll();
    }

    /**
     * Stops a running stitch, which then reports a cancel.
     */
    @Override
    public synchronized void release() {
        if (mThread != null && mThread.isAlive() && mThread != Thread.currentThread()) {
            mThread.interrupt();
        }
        mThread = null;
    }
}
