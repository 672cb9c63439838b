/*
 * Presents a camera's files as one album. reload refreshes only the total count, with a one-entry
 * listFiles call, and only after notifyContentChanged has marked the album dirty. getMediaItem
 * fetches the requested page on every call and turns its entries into items. Items are cached by
 * file URL in mItems, so repeated pages return the same objects, each refreshed from the newest
 * entry. The lock on this guards mDirty, mCount and mItems.
 */
package com.lge.gallery.data.osc;

import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.connection.OscController;
import com.lge.gallery.data.osc.connection.OscException;
import com.lge.gallery.data.osc.connection.OscIOException;
import com.lge.gallery.data.osc.connection.entry.FileEntry;
import com.lge.gallery.data.osc.connection.entry.ListFilesParameters;
import com.lge.gallery.data.osc.connection.entry.ListFilesResponseBody;
import com.lge.gallery.util.OscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All files of one camera, newest first, read page by page with camera.listFiles. The items are
 * kept here, because their paths cannot be turned back into items by OscSource. A camera that
 * cannot be reached shows as an empty album.
 */
public class OscUnifiedAlbum extends MediaSet {
    private static final String TAG = "OscUnifiedAlbum";

    private final GalleryApp mApplication;
    private final String mDeviceId;
    private final Path mImageItemPath = Path.fromString("/osc/image/item");
    private final Path mVideoItemPath = Path.fromString("/osc/video/item");
    /**
     * Grows with every distinct file URL seen and is never cleared here.
     */
    private final HashMap<String, OscMediaItem> mItems = new HashMap<String, OscMediaItem>();
    /**
     * Starts true so that the first reload fetches the count.
     */
    private boolean mDirty = true;
    /**
     * Zero until the first reload, and zero again whenever the camera cannot be listed.
     */
    private int mCount;

    public OscUnifiedAlbum(GalleryApp application, Path path, String deviceId) {
        super(path, nextVersionNumber());
        mApplication = application;
        mDeviceId = deviceId;
    }

    @Override
    public String getName() {
        return OscUtils.getDeviceName(mApplication.getAndroidContext());
    }

    /**
     * Reads the number of files again after a change was notified.
     */
    @Override
    public synchronized long reload() {
        if (mDirty) {
            mDirty = false;
            // Only totalEntries is needed, so just one entry is requested.
            ListFilesResponseBody.Results results = listFiles(0, 1);
            mCount = results != null ? results.getTotalEntries() : 0;
            // The version changes even when listing fails, so observers see the drop to zero.
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    @Override
    public void notifyContentChanged() {
        synchronized (this) {
            mDirty = true;
        }
        // Called after the lock is released, so listeners never run while holding it.
        super.notifyContentChanged();
    }

    @Override
    public synchronized int getMediaItemCount() {
        return mCount;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        // The network call runs before the lock is taken, so a slow camera does not block
        // getMediaItemCount while the page loads.
        ListFilesResponseBody.Results results = listFiles(start, count);
        List<FileEntry> entries = results != null ? results.getEntries() : null;
        // A failed page gives an empty list, never null; a short page gives fewer items than
        // count.
        if (entries == null) {
            return items;
        }
        synchronized (this) {
            for (FileEntry entry : entries) {
                items.add(getOrCreateItem(entry));
            }
        }
        return items;
    }

    private OscMediaItem getOrCreateItem(FileEntry entry) {
        OscMediaItem item = mItems.get(entry.getFileUrl());
        // A known file keeps its item and path, and only its content is refreshed from the new
        // entry.
        if (item != null) {
            item.updateContent(entry);
            return item;
        }
        // The path segment is the encoded file URL, so one file always gets the same path.
        String segment = OscUtils.encodeUri(entry.getFileUrl());
        // The format is lower-cased before the lookup, so "MP4" matches when "mp4" is listed. Any
        // format not in the video set, unknown ones included, becomes an OscImage.
        if (FileEntry.FILE_EXTENSIONS_VIDEO.contains(entry.getFileFormat().toLowerCase())) {
            item = new OscVideo(mVideoItemPath.getChild(segment), mApplication, entry);
        } else {
            item = new OscImage(mImageItemPath.getChild(segment), mApplication, entry);
        }
        mItems.put(entry.getFileUrl(), item);
        return item;
    }

    private ListFilesResponseBody.Results listFiles(int start, int count) {
        // count is the number of entries asked for and start is the offset into the list.
        ListFilesParameters parameters = new ListFilesParameters(count);
        parameters.setStartOffset(start);
        try {
            return OscController.getInstance(mApplication.getAndroidContext())
                    .listFiles(parameters).getResults();
        } catch (OscException e) {
            Log.w(TAG, "Failed to list files of " + mDeviceId, e);
        } catch (OscIOException e) {
            Log.w(TAG, "Camera not reachable: " + mDeviceId + ", " + e.getMessage());
        }
        return null;
    }
}
