/*
 * Local album for one camera-mode collection, such as burst shots or a mode that pairs an image
 * type with a video type. The where statement and its arguments are both chosen from mCameraMode
 * and must agree in their number of placeholders. For the burst collection the selection gets a
 * GROUP BY and HAVING suffix, so each result row is one burst with more than one shot. The item
 * count is then the number of such groups rather than the number of images.
 */
package com.lge.gallery.data.local;

import android.database.Cursor;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.sys.Config;
import com.lge.gallery.util.StorageStateManager;

public class CollectionLocalAlbum extends LocalAlbum {
    private static final String TAG = "CollectionLocalAlbum";

    /**
     * Together with the text getGroupBy adds, this leaves one ")" at the front and one "(" at the
     * end unmatched, so the selection balances only when the query wraps it in parentheses.
     * Grouping by bucket and burst is added only when the burst feature is on.
     */
    private static final String GROUP_BY_BURST_BUCKET_ID = ") GROUP BY "
            + "camera_mode" + ","
            + (Config.Feature.USE_BURSTSHOT ? "bucket_id" + " , ("
                    + "burst_id" : "");

    /**
     * The storage filter is read once, when the class loads.
     */
    private static final String NORMAL_CAMERA_MODE_PHRASE = "camera_mode"
            + " = ? AND " + StorageStateManager.getStorageTypeBaseFilter();
    private static final String UNION_CAMERA_MODE_PHRASE = " ("
            + "camera_mode" + " = ? OR " + "camera_mode"
            + " = ? ) AND " + StorageStateManager.getStorageTypeBaseFilter();
    /**
     * Camera mode of this collection; it picks the where statement, its arguments and whether
     * burst grouping applies.
     */
    private int mCameraMode;

    public CollectionLocalAlbum(Path path, GalleryApp application, int cameraMode, boolean isImage,
            String name, String bucketName, int containMediaFlag) {
        super(path, application, cameraMode, isImage, name, bucketName, containMediaFlag);
        mCameraMode = cameraMode;
    }

    @Override
    protected String getWhereStatement(boolean isImage) {
        // The multi-view, VR and pop-out collections use the two-placeholder phrase. Every other
        // mode uses one placeholder. getWhereArgurments must return the same number of values.
        return ((mCameraMode != LocalMediaItem.MULTI_VIEW_CONTENTS) &&
                (mCameraMode != LocalMediaItem.VR_PANORAMA)
                && (mCameraMode != LocalMediaItem.POP_OUT_CONTENTS)) ?
                NORMAL_CAMERA_MODE_PHRASE
                : UNION_CAMERA_MODE_PHRASE;
    }

    @Override
    protected String[] getWhereArgurments(boolean isImage) {
        // The multi-view, VR and pop-out collections each give two values. Otherwise there is one
        // value: 0 for images of the burst collection, or else the bucket id.
        return (mCameraMode == LocalMediaItem.MULTI_VIEW_CONTENTS) ? new String[] {
                String.valueOf(LocalMediaItem.IMAGE_MULTI_SHOT),
                String.valueOf(LocalMediaItem.VIDEO_MULTI_VIEW) } :
                (mCameraMode == LocalMediaItem.VR_PANORAMA) ? new String[] {
                        String.valueOf(LocalMediaItem.IMAGE_VR),
                        String.valueOf(LocalMediaItem.VIDEO_VR) }
                        : (mCameraMode == LocalMediaItem.POP_OUT_CONTENTS) ? new String[] {
                                String.valueOf(LocalMediaItem.IMAGE_POP_OUT),
                                String.valueOf(LocalMediaItem.VIDEO_POP_OUT) }
                                : new String[] {
                                    String.valueOf((isImage
                                            && (mCameraMode == LocalMediaItem.IMAGE_BURSTSHOT)
                                            ) ?
                                            0 : mBucketId),
                                };
    }

    /**
     * The statement comes first and the grouping suffix after it, because the suffix has to follow
     * the last condition.
     */
    protected String getWhere(boolean isImage) {
        return getWhereStatement(isImage) + getGroupBy();
    }

    // Burst collections are grouped per burst and keep only bursts with more than one shot.
    private String getGroupBy() {
        StringBuilder where = new StringBuilder("");
        // Only the burst collection is grouped by burst. Other modes return an empty suffix.
        if (mCameraMode == LocalMediaItem.IMAGE_BURSTSHOT) {
            where.append(GROUP_BY_BURST_BUCKET_ID);
            where.append(") having (count(");
            where.append("burst_id");
            where.append(") > 1");
        }
        return where.toString();
    }
    @Override
    protected String[] getGroupingCountProjection(boolean isImage) {
        // The same count projection serves both images and videos.
        return COUNT_PROJECTION;
    }

    @Override
    protected int queryItemCountIfBurstshotEnabled() {
        // Only the burst collection counts groups; every other mode uses the parent's count.
        return (mCameraMode == LocalMediaItem.IMAGE_BURSTSHOT) ? queryBurstItemCount() : super
                .queryItemCountIfBurstshotEnabled();
    }

    /**
     * Returns 0 on a null cursor or any exception; the cursor is closed in finally.
     */
    private int queryBurstItemCount() {
        Cursor cursor = null;
        try {
            String where = getWhere(mIsImage);
            String[] whereArgs = getWhereArgurments(mIsImage);
            String[] proj = getGroupingCountProjection(mIsImage);

            cursor = mResolver.query(mBaseUri, proj, where, whereArgs, null);
            if (cursor == null) {
                Log.w(TAG, "query fail");
                return 0;
            }
            // The row count of the grouped cursor is the number of bursts: bursts of 5, 1 and 4
            // shots give 2, since HAVING drops the single shot.
            return cursor.getCount();
        } catch (Exception e) {
            Log.w(TAG, "queryBurstItemCount() error occured " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

}
