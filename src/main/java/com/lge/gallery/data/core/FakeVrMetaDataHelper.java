/*
 * Builds spherical metadata from an item's own size and attaches it through the item's metadata
 * loader, so the viewer shows a plain image as an equirectangular 360 panorama.
 */
package com.lge.gallery.data.core;

import com.lge.gallery.data.core.parser.common.SphericalImageMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;

/**
 * Makes metadata that shows an item without XMP as a full 360 panorama, for viewing a photo as
 * 360 on the user's request.
 */
public class FakeVrMetaDataHelper {
    private static final String TAG = "FakeVrMetaDataHelper";

    /**
     * A finished bundle whose equirectangular full panorama and cropped area are the item's own
     * width and height.
     */
    public static XmpMetadataBundle createDefaultMetadata(MediaItem item) {
        SphericalImageMetadata spherical = new SphericalImageMetadata();
        spherical.usePanoramaViewer = true;
        spherical.projectionType = "equirectangular";
        // The full and cropped sizes are the same, so the cropped area covers the whole panorama:
        // a 4000 x 2000 image becomes a 4000 x 2000 full panorama with nothing cut off.
        spherical.fullPanoWidthPixels = item.getWidth();
        spherical.fullPanoHeightPixels = item.getHeight();
        spherical.croppedAreaImageWidthPixels = item.getWidth();
        spherical.croppedAreaImageHeightPixels = item.getHeight();
        spherical.is360 = true;
        XmpMetadataBundle bundle = new XmpMetadataBundle(true);
        bundle.setSphericalMetadata(spherical);
        bundle.finish();
        return bundle;
    }

    /**
     * Keeps the bundle as the item's loaded metadata.
     */
    public static void setFakeData(MediaItem item, XmpMetadataBundle metadata) {
        // Pass the bundle from createDefaultMetadata; whatever the item's loader keeps as metadata
        // is replaced by it.
        item.getMetadataLoader().setMetadata(metadata);
    }
}
