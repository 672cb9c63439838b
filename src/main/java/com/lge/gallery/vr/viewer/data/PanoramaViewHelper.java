/*
 * Resolves a content Uri to a gallery image item, checks whether it may be shown, and loads its
 * XMP metadata asynchronously. The metadata callback gives the renderer either a VR image or a
 * plain decoded bitmap and then reports the outcome to the listener. The decode size is capped by
 * a pixel budget derived from heap size and the caller's limit. The item is returned before its
 * metadata arrives.
 */
package com.lge.gallery.vr.viewer.data;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.data.core.FakeVrMetaDataHelper;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MetadataLoader;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.local.LocalAlbumUtils;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.vr.viewer.renderer.Renderer;
import com.lge.gallery.vr.viewer.ui.VrImageFactory;
import com.lge.gallery.vr.viewer.util.PanoramaViewerUtils;

public class PanoramaViewHelper {

    private static final String TAG = "PanoramaViewHelper";

    private static final int MIN_HEAP_FOR_RUNNING = 32 * 3;
    /**
     * Each heap unit above 96 allows 2^17 = 131072 pixels; a heap of 512 leaves 416, giving
     * 54,525,952 pixels.
     */
    public static final int MAX_PIXELS = ((int) (GalleryUtils.getApplicationHeapSizeInMbytes()
            - MIN_HEAP_FOR_RUNNING)) << 17;
    public static final int NO_LIMITATION = 0;

    public static MediaItem setImagePreferTile(GalleryApp app, Uri uri, final Renderer renderer,
                                               int maxTextureSize, MetadataLoadingListener listener) {
        return setImagePreferTile(app, uri, renderer, maxTextureSize, false, listener);
    }

    public static MediaItem setImagePreferTile(GalleryApp app, Uri uri, final Renderer renderer,
                                               int maxTextureSize, final boolean useFakeMode,
                                               final MetadataLoadingListener listener) {
        DataManager dataManager = app.getDataManager();
        // Zero means the heap budget alone applies; otherwise the smaller of the budget and
        // maxTextureSize, here taken as a pixel count.
        final int textureMaxPixels = maxTextureSize == NO_LIMITATION ? MAX_PIXELS : Math.min(MAX_PIXELS, maxTextureSize);

        // The square root is the side of a square image that fits the budget.
        Log.d(TAG, "Max supported width = " + Math.sqrt(textureMaxPixels) + ", " + textureMaxPixels);

        MediaItem item;
        try {
            item = (MediaItem) dataManager.getMediaObject(dataManager.findPathByUri(uri));
        } catch (Exception e) {
            Log.d(TAG, "Cannot access the item : " + uri);
            item = null;
        }

        // Null, or any non-image item, returns null and loads no metadata.
        if (item == null || item.getMediaType() != MediaObject.MEDIA_TYPE_IMAGE) {
            Log.d(TAG, "Cannot show the file : " + item);
            return null;
        }

        final boolean isCameraModeExist = LocalAlbumUtils.isCameraModeFieldExist();
        // When the camera-mode field exists, only items flagged 360 proceed and plain bitmaps are
        // always accepted; otherwise any image proceeds with the caller's fake-mode choice.
        if (isCameraModeExist) {
            if (!item.is360()) {
                Log.e(TAG, "Not a VR image");
                return null;
            } else {
                loadXmp(app, item, renderer, textureMaxPixels, true, false, listener);
            }
        } else {
            loadXmp(app, item, renderer, textureMaxPixels, false, useFakeMode, listener);
        }
        return item;
    }

    /**
     * Picks one of four outcomes from the loaded metadata and reports it through
     * onLoadingFinished.
     */
    private static void loadXmp(final GalleryApp app, final MediaItem item, final Renderer renderer,
                                final int textureMaxPixels, final boolean force360, final boolean useFake,
                                final MetadataLoadingListener listener) {
        item.loadMetadata(app, new MetadataLoader.MetadataListener() {
            @Override
            public void onMetadataLoaded(MediaItem item, XmpMetadataBundle metadata) {
                SphericalMetadata sp = metadata.getSphericalMetadata();
                Log.d(TAG, "VR Metadata loaded. : " + sp.is360 + ", use Fake : " + useFake);
                // Real 360 metadata yields a VR image and reports (true, true).
                if (sp.is360) {
                    renderer.setVrImage(
                            VrImageFactory.create(
                                    app, item, metadata, textureMaxPixels));
                    listener.onLoadingFinished(true, true);
                } else {
                    // Without 360 metadata, force mode decodes the whole file as a bitmap within
                    // the pixel budget and reports (false, true).
                    if (force360) {
                        renderer.setBitmap(BitmapFactory.decodeFile(item.getFilePath(),
                                PanoramaViewerUtils.createDecodingOptions(
                                        item.getFilePath(), textureMaxPixels)));
                        listener.onLoadingFinished(false, true);
                    } else if (useFake) {
                        // In fake mode an image whose longer side exceeds one tile gets default VR
                        // metadata, stored on the item; smaller images are decoded as a bitmap.
                        if (Math.max(item.getWidth(), item.getHeight()) > RegionalTileProvider.TILE_SIZE) {
                            XmpMetadataBundle fakeMeta = FakeVrMetaDataHelper.createDefaultMetadata(item);
                            FakeVrMetaDataHelper.setFakeData(item, fakeMeta);
                            renderer.setVrImage(VrImageFactory.create(app, item,
                                    fakeMeta, textureMaxPixels));
                        } else {
                            renderer.setBitmap(BitmapFactory.decodeFile(item.getFilePath(),
                                    PanoramaViewerUtils.createDecodingOptions(
                                            item.getFilePath(), textureMaxPixels)));
                        }
                        listener.onLoadingFinished(false, true);
                    } else {
                        // Nothing is given to the renderer in this case.
                        listener.onLoadingFinished(false, false);
                    }
                }
            }
        });
    }


    public interface MetadataLoadingListener {
        /**
         * is360 is true only when the metadata itself reports 360; ready tells whether the
         * renderer was given content.
         */
        void onLoadingFinished(boolean is360, boolean ready);
    }

}
