/*
 * Holds the path and change version shared by every media item and set. Constructing an object
 * binds it to its Path, and nextVersionNumber hands out versions from one process-wide counter.
 * The default operations either report nothing or throw UnsupportedOperationException until a
 * subclass overrides them.
 */
package com.lge.gallery.data.core;

import android.net.Uri;

import com.lge.gallery.contentmanager.BulkDeleteListener;

/**
 * The base of every media item and media set. An object is made for its path and registered on
 * it, so that the {@link DataManager} finds it again. Its data version changes whenever its
 * content does; versions are unique across all objects.
 */
public abstract class MediaObject {
    private static final String TAG = "MediaObject";

    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final int MEDIA_TYPE_VIDEO = 4;

    /**
     * Guarded by the class lock through nextVersionNumber. It starts at 0, so the first version
     * handed out is 1.
     */
    private static long sVersionSerial = 0;

    protected long mDataVersion;
    protected final Path mPath;

    public MediaObject(Path path, long version) {
        // Binds the object to the path before the subclass constructor runs, so the path can
        // return the object before construction finishes.
        path.setObject(this);
        mPath = path;
        mDataVersion = version;
    }

    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }

    public Path getPath() {
        return mPath;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    /**
     * 1 when the object is neither an image nor a video.
     */
    public int getMediaType() {
        return 1;
    }

    public int getSupportedOperations() {
        return 0;
    }

    public void delete() {
        throw new UnsupportedOperationException();
    }

    public void bulkDelete(BulkDeleteListener listener) {
        throw new UnsupportedOperationException();
    }

    public void rotate(int degrees) {
        throw new UnsupportedOperationException();
    }

    public Uri getContentUri() {
        throw new UnsupportedOperationException();
    }

    /**
     * A new set of details on each call, to which subclasses add theirs.
     */
    public MediaDetails getDetails() {
        return new MediaDetails();
    }
}
