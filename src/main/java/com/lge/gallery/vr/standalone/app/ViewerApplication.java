/*
 * Configures the application for the VR gallery. It turns on the custom XMP parser feature before
 * the base application starts, then supplies two media sources: the VR local source first,
 * followed by the plain local source.
 */
package com.lge.gallery.vr.standalone.app;

import com.lge.gallery.app.GalleryApplication;
import com.lge.gallery.data.core.MediaSource;
import com.lge.gallery.data.local.LocalSource;
import com.lge.gallery.sys.Config;
import com.lge.gallery.vr.data.vrlocal.VrLocalSource;

import java.util.ArrayList;

public class ViewerApplication extends GalleryApplication {
    @Override
    public void onCreate() {
        // Set ahead of super.onCreate(), so the flag is already on while the base class starts up.
        Config.setFeatureCustomXmpParser(true);
        super.onCreate();
    }

    @Override
    protected ArrayList<MediaSource> generateSupportedMediaSource() {
        ArrayList<MediaSource> mediaSourceList = new ArrayList<MediaSource>();
        mediaSourceList.add(new VrLocalSource(this));
        mediaSourceList.add(new LocalSource(this));
        return mediaSourceList;
    }
}
