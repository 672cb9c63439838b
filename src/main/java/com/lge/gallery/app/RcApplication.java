/*
 * Registers the data sources the app can load media from: the local store, the OSC camera device
 * and the filter layer built on top of them.
 */
package com.lge.gallery.app;

import com.lge.gallery.data.core.FilterSource;
import com.lge.gallery.data.core.MediaSource;
import com.lge.gallery.data.local.LocalSource;
import com.lge.gallery.data.osc.OscSource;

import java.util.ArrayList;

/**
 * Generate {@link MediaSource} for data plugin.
 */
public class RcApplication extends GalleryApplication {
    @Override
    protected ArrayList<MediaSource> generateSupportedMediaSource() {
        ArrayList<MediaSource> supportedMediaSourceList = new ArrayList<MediaSource>();
        supportedMediaSourceList.add(new LocalSource(this));
        supportedMediaSourceList.add(new OscSource(this));
        supportedMediaSourceList.add(new FilterSource(this));
        return supportedMediaSourceList;
    }
}
