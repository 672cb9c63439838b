/*
 * VR image for a picture with attached audio. It reads the sound-picture metadata from the XMP
 * bundle and hands it to the superclass through getMetadata. The superclass drives the rest, and
 * onAudiosLoaded only logs the count it reports.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.parser.common.AbstractXmpMetadata;
import com.lge.gallery.data.core.parser.common.SoundPictureMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.vr.viewer.ui.common.HasExtensionVrImage;

public class SoundPictureVrImage extends HasExtensionVrImage {

    private static final String TAG = SoundPictureVrImage.class.getSimpleName();
    private SoundPictureMetadata mMetadata;

    public SoundPictureVrImage(GalleryApp app, MediaItem item, XmpMetadataBundle xmpData, int maxPixels) {
        super(app, item, xmpData, maxPixels);
        mMetadata = xmpData.getSoundPictureMetadata();
    }

    @Override
    protected void onAudiosLoaded(int length) {
        Log.d(TAG, length + " audios are loaded.");
    }

    @Override
    protected AbstractXmpMetadata getMetadata() {
        return mMetadata;
    }
}
