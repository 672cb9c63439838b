/*
 * Callbacks a data model uses to report the start, the end and the first run of loading.
 */
package com.lge.gallery.common;

/**
 * Told when a data model starts and ends loading.
 */
public interface LoadingListener {
    void onLoadingStarted();

    void onLoadingFinished();

    /**
     * The first load of the model.
     */
    void onLoadingInitially();
}
