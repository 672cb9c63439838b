/*
 * A callback that receives the finished job's Future, from which its result is read.
 */
package com.lge.gallery.util;

/**
 * Told when a job submitted to a {@link ThreadPool} ends, on the worker thread.
 */
public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
