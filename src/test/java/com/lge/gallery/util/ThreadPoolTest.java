/*
 * Checks that cancelling a running ThreadPool job completes its Future. The job counts down a
 * latch once it is running and then waits, and the test cancels it. The listener must then deliver
 * the same future, which is done and yields null instead of the job's result.
 */
package com.lge.gallery.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lge.gallery.data.core.TestGalleryApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGalleryApp.class)
public class ThreadPoolTest {
    /**
     * Receives futures from the listener for polling; add throws once it already holds two.
     */
    private final BlockingQueue<Future<String>> mDone = new ArrayBlockingQueue<Future<String>>(2);
    private final FutureListener<String> mListener = new FutureListener<String>() {
        @Override
        public void onFutureDone(Future<String> future) {
            mDone.add(future);
        }
    };

    private ThreadPool pool() {
        return ((TestGalleryApp) RuntimeEnvironment.getApplication()).getThreadPool();
    }

    @Test
    public void cancelledJobIsReportedCancelled() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        Future<String> future = pool().submit(new ThreadPool.Job<String>() {
            @Override
            public String run(ThreadPool.JobContext jc) {
                started.countDown();
                // Waits 60 s unless the cancel listener opens the wait early.
                GalleryUtils.fakeBusy(jc, 60000);
                return "late";
            }
        }, mListener);
        // Cancelling only after the job has started tests cancellation of a running job, not a
        // queued one.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        future.cancel();
        assertSame(future, mDone.poll(5, TimeUnit.SECONDS));
        assertTrue(future.isDone());
        // Null rather than "late" shows that the cancelled job's return value is not delivered.
        assertNull(future.get());
    }
}
