/*
 * Picks the VrImage kind for a media item from its XMP metadata bundle. Multi-picture metadata is
 * checked before sound-picture metadata, so an item flagged as both becomes a MultiPictureVrImage.
 * An item flagged as neither is shown as a plain ContentBasedVrImage built only from its spherical
 * metadata.
 */
package com.lge.gallery.vr.viewer.ui;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.vr.viewer.ui.common.ContentBasedVrImage;
import com.lge.gallery.vr.viewer.ui.common.VrImage;
import com.lge.gallery.vr.viewer.ui.multipicture.MultiPictureVrImage;
import com.lge.gallery.vr.viewer.ui.multipicture.SoundPictureVrImage;

public class VrImageFactory {

    public static VrImage create(GalleryApp app, MediaItem item, XmpMetadataBundle xmpMetadataBundle, int max) {
        if (xmpMetadataBundle.getMultiPictureMetadata().isMultiPicture) {
            return new MultiPictureVrImage(app, item, xmpMetadataBundle, max);
        } else if (xmpMetadataBundle.getSoundPictureMetadata().isSoundPicture) {
            return new SoundPictureVrImage(app, item, xmpMetadataBundle, max);
        }
        return new ContentBasedVrImage(app.getThreadPool(), item, xmpMetadataBundle.getSphericalMetadata(), max);
    }
}
