/*
 * A static shortcut to the stitching engine of the single CustomConfiguration from ConfigFactory,
 * so every caller gets the same engine.
 */
package com.lge.gallery.custom;

import com.lge.gallery.custom.stitching.IStitchingManager;

/**
 * Hands out the configuration's stitching engine.
 */
public class StitchingManagerWrapper {
    private StitchingManagerWrapper() {
    }

    public static IStitchingManager getStitchingManager() {
        return ConfigFactory.getCustomConfiguration().getStitchingManager();
    }
}
