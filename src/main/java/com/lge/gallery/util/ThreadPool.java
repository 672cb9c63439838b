/*
 * Wraps each submitted job in one Worker, which is at the same time the Runnable the executor
 * runs, the Future returned to the caller and the JobContext the job sees. The Worker's monitor
 * guards its result, done flag and cancel listener: run() publishes the result under it and wakes
 * get(), while cancel() and setCancelListener() meet under it so a cancellation reaches the job's
 * listener whether it comes before or after registration. Threads come from one ThreadPoolExecutor
 * per ThreadPool instance.
 */
package com.lge.gallery.util;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a small pool of background threads. Each job gets a {@link JobContext} through
 * which it learns of its cancellation; the listener passed to submit() is told when the job ends,
 * on the worker thread, also when it was cancelled (then get() gives null).
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // seconds

    private final ThreadPoolExecutor mExecutor;

    /**
     * A unit of work run on a worker thread.
     */
    public interface Job<T> {
        T run(JobContext jc);
    }

    /**
     * What a running job sees of its own state.
     */
    public interface JobContext {
        /**
         * Sets the listener told when the job is cancelled; null clears it. If the job is already
         * cancelled, the listener is called at once.
         */
        void setCancelListener(CancelListener listener);
    }

    /**
     * Told when a running job is cancelled.
     */
    public interface CancelListener {
        void onCancel();
    }

    public ThreadPool() {
        // Shared by every thread this pool's factory makes, so they are named thread-pool-1,
        // thread-pool-2 and so on within one ThreadPool instance.
        final AtomicInteger count = new AtomicInteger();
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "thread-pool-" + count.incrementAndGet());
                        // Lowest priority, so background jobs yield the CPU to the UI thread.
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    }
                });
        // Idle threads end, so a pool that is no longer used holds no thread.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues the job. The listener, which may be null, is called once the job has ended.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        // The same Worker object is queued and returned, so cancelling the returned Future flags
        // exactly the work the executor will run.
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private CancelListener mCancelListener;
        /**
         * Volatile because cancel() writes it under the monitor while run() reads it without the
         * lock before starting the job.
         */
        private volatile boolean mIsCancelled;
        /**
         * mIsDone and mResult are only read or written under the Worker's monitor.
         */
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // A job cancelled while still queued is never started, yet the listener is still told
            // below, with a null result.
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    Log.w(TAG, "Exception in running a job", ex);
                }
            }
            synchronized (this) {
                // Clearing the listener here means onCancel is never called once the job has
                // returned.
                setCancelListener(null);
                // A cancel that arrived while the job was running discards its result, so get()
                // returns null even if the job finished normally.
                mResult = mIsCancelled ? null : result;
                mIsDone = true;
                // Wakes every thread blocked in get().
                notifyAll();
            }
            // Called after the monitor is released, so a slow listener does not hold up get() or
            // cancel() on other threads; isDone() is already true here.
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public synchronized void cancel() {
            // A second cancel, or one after the job finished, does nothing, so this path calls
            // onCancel at most once.
            if (mIsCancelled || mIsDone) {
                return;
            }
            mIsCancelled = true;
            if (mCancelListener != null) {
                // onCancel runs on the cancelling thread while it holds the Worker's monitor.
                mCancelListener.onCancel();
            }
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            // The loop covers spurious wakeups; an interrupt is logged and waiting goes on, so
            // get() returns only once the Worker is done, and the thread's interrupt status is
            // left cleared.
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "ignore interrupt while waiting", ex);
                }
            }
            return mResult;
        }

        @Override
        public synchronized void setCancelListener(CancelListener listener) {
            mCancelListener = listener;
            // A listener set after cancellation fires at once, so a job cannot miss a cancel that
            // came before it registered.
            if (mIsCancelled && mCancelListener != null) {
                mCancelListener.onCancel();
            }
        }
    }
}
