/*
 * The capability checks decide whether a file can be stitched, and setListener names the
 * StitchingListener that hears a run. startStitching begins the run, pauseStitching and
 * resumeStitching suspend and continue it, and release ends use of the engine. Because results
 * arrive only through the listener, it must be set before a run starts for its events to be heard.
 */
package com.lge.gallery.custom.stitching;

import android.content.Context;

import com.lge.gallery.custom.stitching.listener.StitchingListener;

/**
 * The vendor's engine that stitches the two lens images of a downloaded 360 video into one
 * spherical video. startStitching works on the downloaded ".tmp" file and reports to the listener,
 * handing back the path of the stitched file.
 */
public interface IStitchingManager {
    boolean isSupportStitching();

    /**
     * Whether the engine can stitch an item of this size; the last argument is always 0.
     */
    boolean isStitchingSupportedItem(int width, int height, int option);

    void setListener(StitchingListener listener);

    void startStitching(String path, Context context);

    void pauseStitching();

    void resumeStitching();

    void release();
}
