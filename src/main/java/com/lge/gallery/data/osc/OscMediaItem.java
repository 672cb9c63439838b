/*
 * Holds the attributes of a file listed by the camera, copied from a FileEntry, and tracks whether
 * a local copy exists under SPERICAL_CAMERA_ALBUM_PATH. loadFromEntry fills every field when the
 * item is set up. updateContent merges a later entry through UpdateHelper and, only when some
 * field changed, resets the cached operation and bumps mDataVersion. checkDownloaded derives the
 * download state from a local file named after the last segment of uri. downloadedSize holds
 * either the entry size or that local file's length.
 */
package com.lge.gallery.data.osc;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.connection.entry.FileEntry;
import com.lge.gallery.util.MapUtils;
import com.lge.gallery.util.StorageAlbumUtils;
import com.lge.gallery.util.UpdateHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

abstract public class OscMediaItem extends MediaItem {
    /**
     * Marks mCachedOperation as needing to be recomputed; clearCachedOperation restores this
     * value.
     */
    protected static final int NOT_INIT = -1;

    /**
     * Computed once when the class loads. Downloaded files are looked for directly inside this
     * folder.
     */
    public static final String SPERICAL_CAMERA_ALBUM_PATH = Environment.getExternalStorageDirectory()
            + File.separator + StorageAlbumUtils.STORAGE_ALBUM_PATH;

    // EntryFile local attributes
    protected Context mContext;
    protected int width;
    protected int height;
    /**
     * Boxed Float values; getLatLong and getDetails read them through floatValue, so they carry
     * only float precision.
     */
    protected Float lat;
    protected Float lng;
    protected String name;
    protected int orientation;
    protected long size;
    /**
     * Source for getDateInMs; a null value makes that method return 0.
     */
    protected Date dateTimeZone;
    protected Integer recordTime;
    /**
     * Reset to NOT_INIT whenever updateContent detects a change; no other code in this class
     * writes it.
     */
    protected int mCachedOperation = NOT_INIT;
    protected String uri;
    protected boolean is360;
    protected boolean downloaded;
    protected boolean notStitched;
    /**
     * Starts equal to size, but checkDownloaded or setDownloadedSize may overwrite it.
     */
    protected long downloadedSize;

    public OscMediaItem(Path path, Context context) {
        super(path, nextVersionNumber());
        mContext = context;
    }

    protected void loadFromEntry(FileEntry entry) {
        dateTimeZone = entry.getDateTimeZone();
        width = entry.getWidth();
        height = entry.getHeight();
        lat = entry.getLat();
        lng = entry.getLng();
        name = entry.getName();
        recordTime = entry.getRecordTime();
        orientation = entry.getOrientation();
        size = entry.getSize();
        // Set back to the full size before updateDownloaded runs, which may replace it with the
        // local file length for unstitched items.
        downloadedSize = size;
        uri = entry.getFileUrl();
        // Stored inverted: an entry that is not yet processed is marked notStitched.
        notStitched = !entry.getIsProcessed();
        is360 = entry.getIs360();
        // Has to run last, because checkDownloaded reads uri, size and notStitched.
        updateDownloaded();
    }

    public void updateContent(FileEntry entry) {
        if (entry != null) {
            // Each update call returns the value to keep and records whether it differed from the
            // old one; isUpdated reports whether any did.
            UpdateHelper uh = new UpdateHelper();
            dateTimeZone = uh.update(dateTimeZone, entry.getDateTimeZone());
            width = uh.update(width, entry.getWidth());
            height = uh.update(height, entry.getHeight());
            lat = uh.update(lat, entry.getLat());
            lng = uh.update(lng, entry.getLng());
            name = uh.update(name, entry.getName());
            recordTime = uh.update(recordTime, entry.getRecordTime());
            orientation = uh.update(orientation, entry.getOrientation());
            size = uh.update(size, entry.getSize());
            // Overwritten on every call, even when nothing changed, before checkDownloaded may set
            // it again.
            downloadedSize = size;
            uri = uh.update(uri, entry.getFileUrl());
            notStitched = uh.update(notStitched, !entry.getIsProcessed());
            is360 = uh.update(is360, entry.getIs360());
            // Comes last so checkDownloaded sees the merged uri, size and notStitched values.
            downloaded = uh.update(downloaded, checkDownloaded());
            if (uh.isUpdated()) {
                clearCachedOperation();
                mDataVersion = nextVersionNumber();
            }
        }
    }

    private void clearCachedOperation() {
        mCachedOperation = NOT_INIT;
    }

    @Override
    public long getDateInMs() {
        return (dateTimeZone != null) ? dateTimeZone.getTime() : 0;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void getLatLong(double[] latLong) {
        latLong[0] = lat.floatValue();
        latLong[1] = lng.floatValue();
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getDownloadedSize() {
        return downloadedSize;
    }

    @Override
    public String getName() {
        return name;
    }

    public Integer getRecordTime() {
        return recordTime;
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse(uri);
    }

    @Override
    public boolean is360() {
        return is360;
    }

    @Override
    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    public boolean isNotStitched() {
        return notStitched;
    }

    @Override
    public boolean updateDownloaded() {
        // Recomputes the state from disk on each call, unlike isDownloaded, which returns the
        // stored flag.
        downloaded = checkDownloaded();
        return downloaded;
    }

    private boolean checkDownloaded() {
        String dlFilePath = getDownloadedFilePath();
        if (dlFilePath != null) {
            File file = new File(dlFilePath);
            if (file.exists()) {
                // For an unstitched item, any existing file counts as downloaded and its length
                // becomes downloadedSize; a 3 MB local file for a 5 MB entry still returns true.
                if (isNotStitched()) {
                    downloadedSize = file.length();
                    return true;
                }

                // A stitched item needs an exact length match, so a 5 MB entry with a 3 MB file
                // gives false.
                if (size == file.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getDownloadedFilePath() {
        // Only the last path segment of the camera URL is kept; a URL ending in /DCIM/a.jpg maps
        // to SPERICAL_CAMERA_ALBUM_PATH/a.jpg.
        String fileName = new File(uri).getName();
        return SPERICAL_CAMERA_ALBUM_PATH + File.separator + fileName;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(200, uri);
        details.addDetail(1, name);
        details.addDetail(6, getMimeType());
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        // Date and time are formatted separately with the device's date and time formats, then
        // joined with a space.
        String date = dateFormat.format(dateTimeZone.getTime());
        String time = timeFormat.format(dateTimeZone.getTime());
        String dateTaken = date.concat(" ").concat(time);
        details.addDetail(3, dateTaken);
        if (MapUtils.isValidLocation(lat.floatValue(), lng.floatValue())) {
            details.addDetail(7, new double[] {
                    lat.floatValue(), lng.floatValue()
            });
        }
        if (size > 0) {
            details.addDetail(15, size);
        }
        if (width > 0 && height > 0) {
            details.addDetail(13,
                    MediaDetails.getResolution(width, height));
        }
        return details;
    }

    @Override
    public String getFilePath() {
        // No local path is returned here; getDownloadedFilePath gives the location of the local
        // copy instead.
        return null;
    }

    @Override
    public void setDownloadedSize(long size) {
        downloadedSize = size;
    }
}
