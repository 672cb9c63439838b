package com.lge.gallery.data.osc;

import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.AbstractSortedMediaSource;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.core.PathMatcher;
import com.lge.gallery.util.OscUtils;

import java.util.ArrayList;

public class OscSource extends AbstractSortedMediaSource {
    
    private static final String TAG = "OscSource";

    public static final String PREFIX = "osc";
    
    private static final int OSC_IMAGE_ALBUMSET = 0;
    private static final int OSC_VIDEO_ALBUMSET = 1;
    private static final int OSC_IMAGE_ALBUM = 2;
    private static final int OSC_VIDEO_ALBUM = 3;
    private static final int OSC_IMAGE_ITEM = 4;
    private static final int OSC_VIDEO_ITEM = 5;
    private static final int OSC_ALL_ALBUMSET = 6;
    private static final int OSC_ALL_ALBUM = 7;
    
    private final Path mPathImageItem;
    private final Path mPathVideoItem;
    private final Path mPathAllAlbum;
    
    private GalleryApp mApplication;
    
    private PathMatcher mMatcher;

    public OscSource(GalleryApp application) {
        super(PREFIX);
        mApplication = application;
        mMatcher = new PathMatcher();
        mMatcher.add("/osc/image", OSC_IMAGE_ALBUMSET);
        mMatcher.add("/osc/video", OSC_VIDEO_ALBUMSET);
        mMatcher.add("/osc/all", OSC_ALL_ALBUMSET);
        mMatcher.add("/osc/image/*", OSC_IMAGE_ALBUM);
        mMatcher.add("/osc/video/*", OSC_VIDEO_ALBUM);
        mMatcher.add("/osc/all/*", OSC_ALL_ALBUM);
        mMatcher.add("/osc/image/item/*", OSC_IMAGE_ITEM);
        mMatcher.add("/osc/video/item/*", OSC_VIDEO_ITEM);

        mPathImageItem = Path.fromString("/osc/image/item");
        mPathVideoItem = Path.fromString("/osc/video/item");
        mPathAllAlbum = Path.fromString("/osc/all");
    }

    @Override
    protected Path getImageItemPath() {
        return mPathImageItem;
    }

    @Override
    protected Path getVideoItemPath() {
        return mPathVideoItem;
    }

    @Override
    protected MediaItem[] getMediaItemsById(boolean isImage, ArrayList<Integer> ids) {
        // Always returns an empty array, whatever ids are requested.
        return new MediaItem[0];
    }

    @Override
    public Path getDefaultSetOf(Path item) {
        // Ignores the item and returns the all-album child for the current device id, in the form
        // /osc/all/<deviceId>.
        return mPathAllAlbum.getChild(OscUtils.getDeviceId());
    }
    
    @Override
    public MediaObject createMediaObject(Path path) {
        // Registered but unhandled types fall through with object still null, so callers get null
        // for them.
        int type = mMatcher.match(path);
        MediaObject object = null;
        switch (type) {
            case OSC_IMAGE_ALBUMSET:
            case OSC_VIDEO_ALBUMSET:
            case OSC_ALL_ALBUMSET:
                Log.e(TAG, "Not implemented. - albumset");
                break;
            case OSC_IMAGE_ALBUM:
                Log.e(TAG, "Not implemented. -  image album");
                break;
            case OSC_VIDEO_ALBUM:
                Log.e(TAG, "Not implemented. -  video album");
                break;
            case OSC_IMAGE_ITEM:
                Log.e(TAG, "Not implemented. -  image item");
                break;
            case OSC_VIDEO_ITEM:
                Log.e(TAG, "Not implemented. -  video item");
                break;
            case OSC_ALL_ALBUM:
                // The variable segment, such as the device id that getDefaultSetOf appends, is
                // passed to the album.
                object = new OscUnifiedAlbum(mApplication, path, mMatcher.getVar(0));
                break;
            default:
                // Reached for any path the registered patterns do not match.
                throw new RuntimeException("bad path: " + path);
        }

        return object;
    }

}
