/*
 * Lets whoever submitted a ThreadPool job cancel it, block in get for its result, or poll isDone
 * without waiting.
 */
package com.lge.gallery.util;

/**
 * The handle of a job submitted to a {@link ThreadPool}.
 */
public interface Future<T> {
    /**
     * Asks the job to stop. A cancelled job's result is null.
     */
    void cancel();

    /**
     * Waits until the job ends and returns its result, or null if it was cancelled or failed.
     */
    T get();

    boolean isDone();
}
