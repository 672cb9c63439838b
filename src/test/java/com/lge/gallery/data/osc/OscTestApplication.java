package com.lge.gallery.data.osc;

import com.lge.gallery.app.GalleryApplication;
import com.lge.gallery.data.core.FilterSource;
import com.lge.gallery.data.core.MediaSource;

import java.util.ArrayList;

/**
 * Test application with the camera and filter sources, standing for RcApplication until the
 * phone source compiles.
 */
public class OscTestApplication extends GalleryApplication {
    @Override
    protected ArrayList<MediaSource> generateSupportedMediaSource() {
        ArrayList<MediaSource> sources = new ArrayList<MediaSource>();
        sources.add(new OscSource(this));
        sources.add(new FilterSource(this));
        return sources;
    }
}
