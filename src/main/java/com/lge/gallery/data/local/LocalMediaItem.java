/*
 * Models a gallery item backed by a MediaStore row. Subclass updateFromCursor overrides copy
 * Cursor columns into the public fields, and every update that reports a change gives mDataVersion
 * a new version number. The base content Uri is fixed at construction from getMediaType as either
 * the image table or the video table, and the row Uri is that base with the numeric id appended.
 * Camera mode starts as UNKNOWN and is filled in asynchronously: updateCameraMode clears the
 * metadata cache and starts a load, and the load's listener writes mCameraMode. Each call re-reads
 * LocalAlbumUtils.isCameraModeFieldExist to choose between a LocalMetadataLoader and the
 * superclass loader.
 */
package com.lge.gallery.data.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.contentmanager.BulkDeleteListener;
import com.lge.gallery.contentmanager.FileNotFoundException;
import com.lge.gallery.contentmanager.NotEnoughSpaceException;
import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MetadataLoader;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.util.Future;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.MapUtils;
import com.lge.gallery.util.SortingOrderManager;
import com.lge.gallery.util.StorageStateManager;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class LocalMediaItem extends MediaItem {
    private static final String TAG = "LocalMediaItem";

    /**
     * UNKNOWN marks a camera mode that has not been resolved yet; isLoadedVRMetadata and
     * getCameraModeFromMetadataLoader both test against it.
     */
    public static final int UNKNOWN = -1;
    public static final int DEFALUT = 0;
    public static final int IMAGE_PANORAMA = 1;
    public static final int IMAGE_MULTI_SHOT = 2;
    public static final int IMAGE_POP_OUT = 3;

    public static final int VIDEO_SNAP = 10;
    public static final int VIDEO_TIME_LAPSE = 11;
    public static final int VIDEO_SLO_MO = 12;
    public static final int VIDEO_MULTI_VIEW = 13;
    public static final int VIDEO_POP_OUT = 14;

    public static final int IMAGE_BURSTSHOT = -2;
    public static final int MULTI_VIEW_CONTENTS = -1;
    public static final int POP_OUT_CONTENTS = -4;
    public static final int VR_PANORAMA = -3;
    
    /**
     * Together with DEFALUT and UNKNOWN, these are the only camera-mode values this class assigns;
     * the media type decides between IMAGE_VR and VIDEO_VR.
     */
    public static final int IMAGE_VR = 100;
    public static final int VIDEO_VR = 101;
    
    private MetadataLoader mLocalMetadataLoader;
    /**
     * Handle of the most recent updateCameraMode load. isLoadedVRMetadata treats a null handle or
     * a finished one as settled.
     */
    private Future<XmpMetadataBundle> mLoadTask;
    /**
     * MediaStore row id, appended to mBaseUri by getContentUri and bulkDelete.
     */
    public int id;
    public String caption;
    public String mimeType;
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Taken time is in milliseconds, while the modified and added times below are in seconds; the
     * getters return each one unchanged.
     */
    public long dateTakenInMs;
    public long dateModifiedInSec;
    public long dateAddedInSec;
    public String filePath;
    public long fileSize;
    public int bucketId;
    /**
     * Derived once from the Path prefix in the constructor.
     */
    protected final int mCurrentSourceType;
    protected final Uri mBaseUri;
    protected int mCameraMode;
    protected GalleryApp mApplication;
    protected Context mContext;
    protected int mProtectionType;

    /**
     * Runs from the constructor, before subclass fields are initialised, so getMediaType is called
     * on a partly built object. Any media type other than MEDIA_TYPE_IMAGE maps to the video
     * table.
     */
    protected Uri initBaseUri() {
        int mediaType = getMediaType();
        if (mediaType == MEDIA_TYPE_IMAGE) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    }

    public LocalMediaItem(Path path, long version, GalleryApp application) {
        super(path, version);
        mApplication = application;
        mContext = application.getAndroidContext();
        mCameraMode = UNKNOWN; // not yet loaded

        mCurrentSourceType = GalleryUtils.getLocalSourceTypeFromPrefix(path.getPrefix());
        mBaseUri = initBaseUri();
    }

    @Override
    public Uri getBaseUri() {
        return mBaseUri;
    }

    /** The item's row in its MediaStore table. */
    @Override
    public Uri getContentUri() {
        // For id 42 this gives mBaseUri with the extra path segment "42".
        return Uri.withAppendedPath(mBaseUri, String.valueOf(id));
    }

    @Override
    public long getDateInMs() {
        return dateTakenInMs;
    }

    @Override
    public long getDateModifiedInSec() {
        return dateModifiedInSec;
    }

    @Override
    public long getDateAddedInSec() {
        return dateAddedInSec;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public void getLatLong(double[] latLong) {
        latLong[0] = latitude;
        latLong[1] = longitude;
    }

    /*
     * This is only used internal in updateContent(). Return boolean indicating
     * if the content is actually updated or not.
     */
    protected boolean updateFromCursor(Cursor cursor, HashMap<String, Integer> indexMap) {
        // This version reads nothing and still returns true, so whenever a non-empty key map
        // routes here without a subclass override, updateContent bumps the version.
        return true;
    }

    /**
     * Used when no usable key map is given. Its return value decides whether updateContent bumps
     * mDataVersion.
     */
    abstract protected boolean updateFromCursor(Cursor cursor);
    
    public int getBucketId(){
        return bucketId;
    }

    /*
     * This updates content from a Cursor on the key set in the subclass.
     */
    public void updateContent(Cursor cursor) {
        // getCursorKeyMap returns null in this class, so unless a subclass overrides it, this call
        // ends in the one-argument updateFromCursor.
        updateContent(cursor, getCursorKeyMap());
    }

    protected HashMap<String, Integer> getCursorKeyMap() {
        return null;
    }

    /*
     * This updates content from Cursor by using given cursor key map(from
     * column name to cursor index).
     * @param HashMap<String, Integer> cursorKeyMap column key map
     */
    public void updateContent(Cursor cursor, HashMap<String, Integer> cursorKeyMap) {
        // A null cursor is ignored and leaves the version unchanged.
        if (cursor != null) {
            boolean update = updateFromCursorInternal(cursor, cursorKeyMap);
            if (update) {
                // The version moves only when the subclass reports a change.
                mDataVersion = nextVersionNumber();
            }
        }
    }

    private boolean updateFromCursorInternal(Cursor cursor, HashMap<String, Integer> cursorKeyMap) {
        // Null and empty maps are treated the same way: both fall through to the one-argument
        // overload.
        if (cursorKeyMap != null && !cursorKeyMap.isEmpty()) {
            return updateFromCursor(cursor, cursorKeyMap);
        }
        return updateFromCursor(cursor);
    }

    @Override
    public void setDownloadedSize(long downloadedSize) {
    }

    @Override
    public ArrayList<String> getEntryFilePaths() {
        ArrayList<String> entries = null;
        // Returns null rather than an empty list when filePath is unset; otherwise returns a
        // one-element list holding filePath.
        if (filePath == null) {
            Log.w(TAG, "getEntryFilePaths: filePath is null.");
        } else {
            entries = new ArrayList<String>();
            entries.add(filePath);
        }
        return entries;
    }

    @Override
    public MediaDetails getDetails() {
        // Starts from the superclass details. The path, caption, formatted taken date and MIME
        // type are always added; location is added only when MapUtils.isValidLocation accepts it,
        // and size only when it is positive.
        MediaDetails details = super.getDetails();
        details.addDetail(200, filePath);
        details.addDetail(1, caption);
        details.addDetail(3, MediaDetails.getDateAndTime(mContext,
                dateTakenInMs));
        details.addDetail(6, mimeType);
        if (MapUtils.isValidLocation(latitude, longitude)) {
            details.addDetail(7, new double[] {
                    latitude, longitude
            });
        }
        // A fileSize left at 0 adds no size entry.
        if (fileSize > 0) {
            details.addDetail(15, fileSize);
        }
        return details;
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public long getSize() {
        return this.fileSize;
    }

    @Override
    public String getFilePath() {
        return this.filePath;
    }

    @Override
    public int getSourceType() {
        return this.mCurrentSourceType;
    }

    public boolean hasDng() {
        return false;
    }

    @Override
    public int getProtectionType() {
        return mProtectionType;
    }

    @Override
    public void bulkDelete(BulkDeleteListener listener) {
        // Checks that the call is not on the render thread before the delete is requested.
        GalleryUtils.assertNotInRenderThread();
        Uri contentUri = Uri.withAppendedPath(mBaseUri, String.valueOf(id));
        // With a null listener nothing is deleted and nothing is thrown. A listener returning
        // false becomes one of two exceptions.
        if (listener != null && !listener.onDelete(contentUri, null)) {
            
            // this means delete operation is failed
            if (StorageStateManager.isMemoryFull(mContext)) {
                // if failed due to not enough internal storage space.
                throw new NotEnoughSpaceException("");
            } else {
                // Any failure while storage is not full is reported as file-not-found, whatever
                // the underlying cause.
                throw new FileNotFoundException("");
            }
        }
    }

    @Override
    public int getCameraMode() {
        return mCameraMode;
    }

    @Override
    public Future<XmpMetadataBundle> loadMetadata(GalleryApp application,
            MetadataLoader.MetadataListener listener) {
        // The flag is re-read on each call, so loadMetadata and getMetadataLoader agree only while
        // it stays the same.
        boolean useDB = LocalAlbumUtils.isCameraModeFieldExist();
        if (useDB) {
            return getMetadataLoader().load(application,listener);
        } else {
            return super.loadMetadata(application, listener);
        }
    }

    @Override
    public synchronized MetadataLoader getMetadataLoader() {
        boolean useDB = LocalAlbumUtils.isCameraModeFieldExist();
        if (useDB) {
            // Created lazily, once per item; the method is synchronized so concurrent first
            // callers share a single loader.
            if (mLocalMetadataLoader == null) {
                mLocalMetadataLoader = new LocalMetadataLoader(this);
            }
            return mLocalMetadataLoader;
        } else {
            return super.getMetadataLoader();
        }
    }

    @Override
    protected void clearVRCache() {
        // Clears whichever loader getMetadataLoader returns, so it follows the same
        // isCameraModeFieldExist switch.
        getMetadataLoader().clear();
    }

    @Override
    public boolean isLoadedVRMetadata() {
        // True only once a mode has been stored and no load is still running. For example, DEFALUT
        // with a finished task gives true, while UNKNOWN always gives false.
        return mCameraMode != UNKNOWN && (mLoadTask == null || mLoadTask.isDone());
    }
    
    /**
     * The cache is cleared first so the load reads fresh metadata. The listener stores the camera
     * mode; when the result differs from the current value, it also signals a sort-order change.
     */
    protected void updateCameraMode() {
        clearVRCache();
        // The future is kept so isLoadedVRMetadata can tell when the load is done; each call
        // replaces the previous handle.
        mLoadTask = loadMetadata(mApplication, new MetadataLoader.MetadataListener() {

            @Override
            public void onMetadataLoaded(MediaItem item, XmpMetadataBundle bundle) {
                // is360 selects IMAGE_VR or VIDEO_VR according to the media type; otherwise the
                // mode is DEFALUT. A 360 video, for example, gives VIDEO_VR.
                int cameraMode = bundle.getSphericalMetadata().is360 ? 
                        ((getMediaType() == MEDIA_TYPE_IMAGE) ? IMAGE_VR : VIDEO_VR) : DEFALUT;
                // The comparison must come before the assignment below, or it would never see a
                // difference. The first load always starts from UNKNOWN, so it always signals.
                if (mCameraMode != cameraMode) {
                    SortingOrderManager.getInstance(mContext).fakeChanged();
                }
                mCameraMode = cameraMode;
            }});
    }

    protected int getCameraModeFromMetadataLoader() {
        // Stays UNKNOWN when there is no loader or the loader has no metadata yet, unlike the
        // listener path, which never produces UNKNOWN.
        int cameraMode = UNKNOWN;
        
        MetadataLoader metaLoader = getMetadataLoader();
        if (metaLoader != null && metaLoader.getMetadata() != null) {
            int vrType = (getMediaType() == MEDIA_TYPE_IMAGE) ? IMAGE_VR : VIDEO_VR;
            cameraMode = metaLoader.getMetadata().getSphericalMetadata().is360 ? vrType : DEFALUT;
        }
        
        return cameraMode;
    }
}
