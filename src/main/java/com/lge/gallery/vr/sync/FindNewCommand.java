/*
 * Scans media added after the stored sync time and adds a VR provider row for each item found to
 * be spherical, then records a new sync point. execute() gets the list of new media from
 * MediaInfoGenerator, loads each item through the DataManager, and reads its spherical metadata
 * synchronously. For a qualifying item it builds content values and passes them to
 * LocalMediaSynchronize.insertMedia. The time and count given to the constructor are stored in
 * SyncStateMonitor only when the scan runs to the end; cancel() sets a flag that execute() checks
 * before each item.
 */
package com.lge.gallery.vr.sync;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.SphericalVideoMetadata;

import java.util.ArrayList;

public class FindNewCommand implements SyncCommand {
    private static final String TAG = "FindNewCommand";

    private SyncOptions mOptions = new SyncOptions();

    private Context mContext;
    private DataManager mDataManager;

    /**
     * These values become the new sync point once a scan finishes; the scan itself is bounded by
     * the time already stored in the monitor.
     */
    private final long mLastUpdateTime;
    private final int mLastUpdateCount;

    public FindNewCommand(Context context, DataManager dm,
            long updateTime, int updateCount) {
        mContext = context;
        mDataManager = dm;
        mLastUpdateTime = updateTime;
        mLastUpdateCount = updateCount;
    }

    @Override
    public void execute() {
        ArrayList<MediaInfoGenerator.MediaInfo> infos =
                new ArrayList<MediaInfoGenerator.MediaInfo>();
        SyncStateMonitor monitor = SyncStateMonitor.getInstance(mContext);
        // A false result, from a missing cursor or a missing permission, skips both the scan and
        // the store, so the stored sync point stays unchanged.
        if (MediaInfoGenerator.generateNewMediaInfo(mContext,
                monitor.getLastSyncTime(), infos)) {
            for (MediaInfoGenerator.MediaInfo info : infos) {
                // A canceled command stops here and stores nothing, so a later run covers the
                // same range again.
                if (mOptions.isCanceled()) {
                    return;
                }
                MediaItem item = null;
                try {
                    // A load that throws or returns null skips only this item; the rest of the
                    // list is still scanned and the sync point still advances past it.
                    item = (MediaItem) mDataManager.getMediaObject(info.path);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Something wrong to load media : " + info.path);
                    continue;
                }

                if (item == null) {
                    Log.w(TAG, "Failed to scan file. " + info.path);
                    continue;
                }

                SphericalMetadata sphericalMetadata = item.getMetadataLoader()
                        .loadSynchronously(mContext)
                        .getSphericalMetadata();

                ContentValues values = null;
                // Images qualify only through is360, while videos can also qualify through
                // is360Video.
                if (sphericalMetadata.is360 || is360Video(
                        item, sphericalMetadata)) {
                    // Any type other than image is treated as video here.
                    if (item.getMediaType() == MediaItem.MEDIA_TYPE_IMAGE) {
                        values = MediaInfoGenerator.generateVrImageValues(item);
                    } else {
                        values = MediaInfoGenerator.generateVrVideoValues(item);
                    }

                    // A SQLException, such as one from a row that already exists, is logged inside
                    // insertMedia and the scan goes on.
                    LocalMediaSynchronize.insertMedia(mContext, values);
                }
            }

            // save updated time and count
            monitor.store(mLastUpdateTime, mLastUpdateCount);
        }
    }

    /**
     * True only for a video item whose metadata is video metadata marked both spherical and
     * stitched.
     */
    private boolean is360Video(MediaItem item, SphericalMetadata metadata) {
        if (item.getMediaType() == MediaItem.MEDIA_TYPE_VIDEO
                && metadata instanceof SphericalVideoMetadata) {
            SphericalVideoMetadata videoMetadata = (SphericalVideoMetadata) metadata;
            return videoMetadata.isSpherical && videoMetadata.isStitched;
        }
        return false;
    }

    @Override
    public SyncType getType() {
        return SyncType.FIND_NEW;
    }

    @Override
    public long getWaitTimeInMs() {
        return 1000;
    }

    @Override
    public void cancel() {
        // Only sets the flag, so an item that is already being loaded or inserted completes first.
        mOptions.requestCancel();
    }
}
