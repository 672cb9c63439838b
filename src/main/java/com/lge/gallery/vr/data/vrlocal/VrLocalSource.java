/*
 * Turns paths under "vrlocal" into media objects: a PathMatcher sends the all-files path to a new
 * VrLocalAlbum and an item path to a query for that single files row. Only createMediaObject is
 * overridden.
 */
package com.lge.gallery.vr.data.vrlocal;

import android.content.ContentUris;
import android.database.Cursor;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MediaSource;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.core.PathMatcher;
import com.lge.gallery.vr.provider.FileEntry;
import com.lge.gallery.vr.provider.VrContentProvider;

/**
 * The phone's 360 files as the VR database (VrContentProvider) keeps them: "/vrlocal/allfiles" is
 * the set of all its files rows and "/vrlocal/item/&lt;row id&gt;" one of them.
 */
public class VrLocalSource extends MediaSource {
    private static final String TAG = "VrLocalSource";

    private static final int VR_ALL_FILES = 1;
    private static final int VR_ITEM = 2;
    /**
     * Package-visible so VrLocalAlbum builds item paths from the same prefix.
     */
    static final String ITEM_PATH = "/vrlocal/item";

    private final GalleryApp mApplication;
    private final PathMatcher mMatcher = new PathMatcher();

    public VrLocalSource(GalleryApp application) {
        super("vrlocal");
        mApplication = application;
        mMatcher.add("/vrlocal/allfiles", VR_ALL_FILES);
        // "*" matches one path segment, whose text getVar(0) later returns.
        mMatcher.add(ITEM_PATH + "/*", VR_ITEM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case VR_ALL_FILES:
                return new VrLocalAlbum(path, mApplication);
            case VR_ITEM:
                // "/vrlocal/item/42" gives row id 42; a segment that is not a number makes
                // Long.parseLong throw NumberFormatException.
                return loadItem(path, Long.parseLong(mMatcher.getVar(0)));
            default:
                // Any path that matches neither pattern.
                throw new RuntimeException("bad path: " + path);
        }
    }

    /** The item of the files row with this id, or null when there is no such row. */
    private MediaObject loadItem(Path path, long id) {
        Cursor cursor = mApplication.getContentResolver().query(
                ContentUris.withAppendedId(VrContentProvider.getContentUri(), id),
                FileEntry.SCHEMA.getProjection(), null, null, null);
        if (cursor == null) {
            Log.w(TAG, "query fail: " + path);
            return null;
        }
        try {
            // The item copies the row in its constructor, so closing the cursor afterwards is
            // fine.
            return cursor.moveToFirst() ? new VrLocalMediaItem(path, mApplication, cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
