/*
 * Defines the base of a single photo or video. Subclasses supply the bitmap and region-decoder
 * jobs, and every attribute getter returns an empty value (0, null or false) until a subclass
 * overrides it. The download-state methods defer to getSize and getFilePath, so an item without a
 * separate copy needs no overrides. XMP metadata goes through one MetadataLoader, created lazily
 * under the item's lock and shared by loadMetadata, clearVRCache and isLoadedVRMetadata.
 */
package com.lge.gallery.data.core;

import android.graphics.Bitmap;
import android.net.Uri;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.Future;
import com.lge.gallery.util.ThreadPool.Job;
import com.lge.gallery.util.ThumbnailUtil;

import java.util.ArrayList;

/**
 * One photo or video. The download-state members describe the copy of a camera file on the
 * phone; an item already on the phone counts as downloaded, at its own path and size.
 */
public abstract class MediaItem extends MediaObject {
    private static final String TAG = "MediaItem";

    /**
     * LocalImage doubles its sample size while the halved image stays at least this long on its
     * longer side. For example, a 4000-pixel side gives sample size 4, which decodes to 1000
     * pixels.
     */
    private static final int THUMBNAIL_TARGET_SIZE = 640;
    /**
     * With the same halving rule, a 4000-pixel side reaches sample size 16 and decodes to 250
     * pixels, since 125 would fall below this target.
     */
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 200;

    private MetadataLoader mMetadataLoader;

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    /**
     * The size to decode at: 1 the thumbnail, 2 the micro thumbnail, 3 the large screen nail
     * (0, the full size, when the screen has none).
     */
    public static int getTargetSize(int type) {
        switch (type) {
            case 1:
                return THUMBNAIL_TARGET_SIZE;
            case 2:
                return MICROTHUMBNAIL_TARGET_SIZE;
            case 3:
                return ThumbnailUtil.getLargeScreenNailSize();
            default:
                // Any other type, 0 included, is a caller error and fails before any decode
                // starts.
                throw new RuntimeException("should only request thumb/microthumb/screennail: " + type);
        }
    }

    public abstract Job<Bitmap> requestImage(int type);

    public abstract Job<GalleryRegionDecoder> requestLargeImage();

    public long getDateInMs() {
        return 0;
    }

    public long getDateModifiedInSec() {
        return 0;
    }

    public long getDateAddedInSec() {
        return 0;
    }

    public String getName() {
        return null;
    }

    /**
     * Writes into the caller's array, which must have at least two slots: latitude at 0 and
     * longitude at 1.
     */
    public void getLatLong(double[] latLong) {
        latLong[0] = 0;
        latLong[1] = 0;
    }

    public String getMimeType() {
        return null;
    }

    public long getSize() {
        return 0;
    }

    public String getFilePath() {
        return null;
    }

    public int getSourceType() {
        return 0;
    }

    public int getProtectionType() {
        return 0;
    }

    public int getCameraMode() {
        return 0;
    }

    public Uri getBaseUri() {
        return null;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getRotation() {
        return 0;
    }

    public ArrayList<String> getEntryFilePaths() {
        return null;
    }

    public boolean is360() {
        return false;
    }

    public int getSubMediaItemCount() {
        return 0;
    }

    public ArrayList<MediaItem> getSubMediaItem(int start, int count) {
        // Returns a fresh empty list and never null, so callers can iterate it without a check.
        return new ArrayList<MediaItem>();
    }

    public long getDownloadedSize() {
        return getSize();
    }

    public void setDownloadedSize(long size) {
    }

    public boolean isDownloaded() {
        return true;
    }

    public boolean isNotStitched() {
        return false;
    }

    /**
     * Checks the downloaded copy again and returns whether it is complete.
     */
    public boolean updateDownloaded() {
        return isDownloaded();
    }

    public String getDownloadedFilePath() {
        return getFilePath();
    }

    /**
     * Loads the item's XMP metadata on the application's thread pool; see
     * {@link MetadataLoader#load}.
     */
    public Future<XmpMetadataBundle> loadMetadata(GalleryApp app,
            MetadataLoader.MetadataListener listener) {
        // The result is null when the metadata is already kept; in that case the listener has
        // already been called on this thread.
        return getMetadataLoader().load(app, listener);
    }

    /**
     * Synchronized so that concurrent first callers get the same loader. With two loaders, each
     * could run its own load and keep a separate bundle.
     */
    public synchronized MetadataLoader getMetadataLoader() {
        if (mMetadataLoader == null) {
            mMetadataLoader = new MetadataLoader(this);
        }
        return mMetadataLoader;
    }

    protected void clearVRCache() {
        // Drops only the kept bundle. A load already in flight still stores its result when it
        // finishes.
        getMetadataLoader().clear();
    }

    public boolean isLoadedVRMetadata() {
        // True once any load has stored a bundle, including the placeholder made when the file
        // could not be read.
        return getMetadataLoader().getMetadata() != null;
    }
}
