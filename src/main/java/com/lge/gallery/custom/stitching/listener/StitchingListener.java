/*
 * Callbacks for one stitch run; onCompleteStitching carries the stitched file's path and
 * onErrorStitching carries the engine's integer code.
 */
package com.lge.gallery.custom.stitching.listener;

/**
 * Hears a stitch run: start, progress 0..100, then an error, a cancel or the stitched file.
 */
public interface StitchingListener {
    void onStartStitching();

    void onProgressStitching(int progress);

    void onErrorStitching(int errorCode);

    void onCancelStitching();

    void onCompleteStitching(String path);
}
