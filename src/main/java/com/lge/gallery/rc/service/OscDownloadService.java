/*
 * Downloads media files from a remote camera through OscController into temporary ".tmp" files in
 * the storage album folder, then renames each one and has the media scanner index it. It runs in
 * two modes. A bound client starts a batch of items, gets progress through a registered callback
 * and may have video items stitched before they are saved. A started intent downloads one item and
 * reports only through notifications and broadcasts. A single worker thread fetches the files in
 * order, and each file's data listener writes the bytes and decides what happens next. The worker,
 * the transfer callbacks, the stitching engine callbacks and the main-thread Handler all share the
 * flags and counters below, and the worker waits on the service monitor while a stitch is still
 * running.
 */
package com.lge.gallery.rc.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.common.Utils;
import com.lge.gallery.contentmanager.DBUtil;
import com.lge.gallery.custom.ConfigFactory;
import com.lge.gallery.custom.StitchingManagerWrapper;
import com.lge.gallery.custom.stitching.IStitchingManager;
import com.lge.gallery.custom.stitching.StitchException;
import com.lge.gallery.custom.stitching.listener.StitchingListener;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.osc.connection.OscController;
import com.lge.gallery.data.osc.connection.OscException;
import com.lge.gallery.data.osc.connection.OscIOException;
import com.lge.gallery.data.osc.connection.listener.DataReceivingListener;
import com.lge.gallery.data.osc.connection.listener.OscDownloadServiceListener;
import com.lge.gallery.rc.R;
import com.lge.gallery.util.ConnectionHelper;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.StorageAlbumUtils;
import com.lge.gallery.util.StorageStateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports progress to the foreground client through mCallback and to the background through
 * notifications, switching between the two when setIsForeground is called.
 */
public class OscDownloadService extends Service {

    private static final String TAG = "OscDownloadService";
    /**
     * Action of the broadcast pending intents built for exported-mode notifications; the extras
     * say whether a download is still running.
     */
    private static final String ACTION_VIDEO_TASK = "com.lge.gallery.data.osc.connection.service.send";
    /**
     * Broadcast sent once an exported download has been renamed and scanned.
     */
    private static final String ACTION_VIDEO_TASK_COMPLETE = "com.lge.gallery.data.osc.connection.service.DOWNLOAD_COMPLETED";
    /**
     * Broadcast sent when an exported download fails through onException.
     */
    private static final String ACTION_VIDEO_TASK_FAILED = "com.lge.gallery.data.osc.connection.service.DOWNLOAD_FAILED";
    private static final String KEY_URI = "uri";
    private static final String KEY_CANCEL_DOWNLOAD = "download_cancel";
    private static final String KEY_DOWNLOADING = "isRunningDownload";
    private static final String KEY_REMOTE_URI = "remote_uri";
    public static final String KEY_DATETAKEN = "datetaken";
    public static final String KEY_SIZE = "size";
    public static final String KEY_PATH = "path";
    private static final String TEMP_EXT = ".tmp";
    public static final float STITCHING_PROGRESS_RATIO = 0.7f;
    /**
     * Units of progress added for each file that has finished stitching, on top of the download
     * progress.
     */
    public static final int STITCHED_PROGRESS_MAX = 2333;
    /**
     * Scale of the download progress: received bytes times this value, divided by the batch's
     * total bytes.
     */
    public static final int DOWNLOAD_PROGRESS_MAX = 1000;
    private static final int MODE_INTERNAL_DOWNLOAD = 0;
    private static final int MODE_EXPORTED_DOWNLOAD = 1;
    /**
     * Error kinds passed to the callback's onException; ERROR_FULL_MEMORY comes without a retry
     * list.
     */
    public static final int ERROR_NORMAL = 0;
    public static final int ERROR_FULL_MEMORY = 1;
    /**
     * In nanoseconds, to match System.nanoTime, so notification updates are at least 100 ms apart.
     */
    private static final long MIN_UPDATE_INTERVAL = 100000000;

    private static final int MSG_START_DOWNLOAD = 0;
    private static final int MSG_DONE_DOWNLOAD = 1;
    private static final int MSG_CANCEL_DOWNLOAD = 2;
    /**
     * Sent whenever the stitching engine must be released on the Handler's thread.
     */
    private static final int MSG_RELEASE_ENGINE = 10;

    private static final int ID_NOTIFICATION_INTERNAL = 0;
    private static final int ID_NOTIFICATION_EXPORTED = 1;

    /**
     * Checked in onStartCommand, so a second start intent cannot begin a new download while this
     * thread is alive.
     */
    private Thread mDownloadThread;
    private OscDownloadServiceListener mCallback;
    /**
     * True means progress goes to mCallback; false means it goes to notifications and pending
     * stitches wait.
     */
    private boolean mIsForeground = true;
    /**
     * Cleared on completion, cancel or error; the worker loop checks it before each file.
     */
    private boolean mIsRunningDownload = false;
    private boolean mIsRunningStitching = false;
    /**
     * Checked on every received chunk; once set, each chunk asks the controller to cancel the
     * transfer instead of writing it.
     */
    private boolean mIsDownloadCancel = false;
    /**
     * Set when an exported download is taken over by a foreground client, so cancel and delete
     * paths keep using mDownloadUriString and the video table instead of mDownloadItems.
     */
    private boolean mIsChangeMode = false;
    /**
     * Set per file by runDownloadOscCommand when the item is a video that will be stitched after
     * download.
     */
    private boolean mNeedToStitch;
    /**
     * Listener for the file in progress, replaced for each file; cancel and error paths from
     * outside the worker go through it.
     */
    private DataReceivingListener mListener;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;
    /**
     * Also the index of the file in progress in mDownloadItems and mLocalPaths, since files finish
     * in order.
     */
    private int mCompleteFileCount;
    private int mFileCount;
    private long mTotalLength;
    /**
     * Not reset between files, so progress is measured against the whole batch.
     */
    private long mReceiveLength;
    private int mNotifyId;
    /**
     * Last computed value from 0 to DOWNLOAD_PROGRESS_MAX, used to report only when the integer
     * value changes.
     */
    private int mDownloadProgress;
    /**
     * Added to DOWNLOAD_PROGRESS_MAX to give the maximum of the notification progress bar.
     */
    private int mAddedProgress; // for stitching task
    /**
     * Temporary ".tmp" path for each file index; deleteDownloadedFile reads the entry at
     * mCompleteFileCount.
     */
    private String[] mLocalPaths;
    private String mDownloadUriString;
    private ArrayList<MediaItem> mDownloadItems;
    private int mMode;
    private IStitchingManager mStitchingManager;
    private int mStitchedCount;
    /**
     * Progress earned in the background by a file that needs stitching; reports subtract it, and
     * progressCallback lowers it by one on each call.
     */
    private int mHiddenProgress;
    private int mStitchedProgress;
    /**
     * Path of a downloaded file whose stitch waits for the foreground; onStartStitching sets it to
     * "" once the engine starts.
     */
    private String mWaitStitchPath;
    /**
     * Date taken from the start intent, applied to the scanned file and cleared after the done
     * toast.
     */
    private long mDateTakenFromStreamingPlayer;

    /**
     * Exported mode. A new download starts only when no download thread is alive and the intent
     * carries no cancel extra. Otherwise only a cancel extra is acted on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Start OscDownloadService for download video");
        // A start while the worker is alive, or any intent with the cancel extra, falls to the
        // else branch.
        if ((mDownloadThread == null || !mDownloadThread.isAlive())
                && !intent.getBooleanExtra(KEY_CANCEL_DOWNLOAD, false)) {
            mMode = MODE_EXPORTED_DOWNLOAD;
            String remoteUri = intent.getStringExtra(KEY_REMOTE_URI);
            long size = intent.getLongExtra(KEY_SIZE, 0);
            long datetaken = intent.getLongExtra(KEY_DATETAKEN, 0);
            // Touching the download notification broadcasts this intent with the running flag set.
            Intent sendingIntent = new Intent();
            sendingIntent.setAction(ACTION_VIDEO_TASK);
            sendingIntent.putExtra(KEY_DOWNLOADING, true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent and
            // replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this, 0, sendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            initNotification(pendingIntent);
            download(remoteUri, size, datetaken);
        } else {
            // Without the cancel extra, a start that arrives during a running download is ignored.
            if (intent.getBooleanExtra(KEY_CANCEL_DOWNLOAD, false)) {
                cancelByUser();
                cancelNotification();
            }
            Log.i(TAG, "No action already downloading");
        }
        // The system does not restart the service with a new intent if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Bound OscDownloadService");
        // Binding always switches to internal mode, and the notification opens the client's task
        // again.
        mMode = MODE_INTERNAL_DOWNLOAD;
        initNotification(getPendingIntentForResumeTask());
        return mBinder;
    }

    /**
     * Broadcasts to DownloadServiceReceiver with the id of the most recent task, so that task can
     * be moved to the front.
     */
    private PendingIntent getPendingIntentForResumeTask() {
        int taskId = getCurrentTaskId();
        Intent sendingIntent = new Intent();
        sendingIntent.setClass(this, DownloadServiceReceiver.class);
        sendingIntent.setAction("com.lge.gallery.rc.ACTION_MOVE_TASK_TO_FRONT");
        sendingIntent.putExtra("taskId", taskId);

        return PendingIntent.getBroadcast(this, 0, sendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the id of the first recent task, or -1 when the list is null or empty.
     */
    private int getCurrentTaskId() {
        List<ActivityManager.RecentTaskInfo> info = ((ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE)).getRecentTasks(1, 0x10000000);
        int id = -1;
        if (info != null && !info.isEmpty()) {
            ActivityManager.RecentTaskInfo recent = info.get(0);
            id = recent.id;
        }
        return id;
    }

    /**
     * Gives a bound client direct access to this service's public methods.
     */
    public class DownloadServiceBinder extends Binder {
        public OscDownloadService getService() {
            return OscDownloadService.this;
        }
    }

    private final IBinder mBinder = new DownloadServiceBinder();

    /**
     * Only one callback is kept; a later call replaces it, and with null, progress reports to a
     * client are dropped.
     */
    public void registerCallback(OscDownloadServiceListener cb) {
        mCallback = cb;
    }

    /**
     * Switches reporting between the client and notifications. Going to the foreground restarts
     * work that was paused in the background. Going to the background pauses stitching.
     */
    public void setIsForeground(boolean isForeground) {
        mIsForeground = isForeground;
        if (mIsForeground) {
            if (mIsRunningDownload) {
                // Combined progress, for example 500 download units plus 300 stitch units with one
                // file stitched: 500 + 300 + 2333 = 3133.
                progressCallback(mDownloadProgress + mStitchedProgress
                        + mStitchedCount * STITCHED_PROGRESS_MAX);
                if (mIsRunningStitching) {
                    // An empty path means the engine already started this file and only needs
                    // resuming; otherwise the stitch for the file saved in the background starts
                    // now.
                    if (mWaitStitchPath.equals("")) {
                        mStitchingManager.resumeStitching();
                    } else {
                        mStitchingManager.startStitching(mWaitStitchPath, OscDownloadService.this);
                    }
                } else {
                    // Clears the stitching flag and wakes the worker if it is waiting.
                    unlockDownload();
                }
                // A client took over an exported download, so later cancels and deletes must keep
                // using the single remote uri.
                if (mMode == MODE_EXPORTED_DOWNLOAD) {
                    Log.i(TAG, "Change download mode EXPORTED to INTERNAL");
                    mIsChangeMode = true;
                }
            }
            // The background notification is removed once the client shows progress itself.
            cancelNotification();
            mMode = MODE_INTERNAL_DOWNLOAD;
            setPendingIntent(getPendingIntentForResumeTask());
        } else {
            if (mIsRunningDownload) {
                // Stitching work is paused in the background, and a pause notification replaces
                // the progress one.
                if (mNeedToStitch) {
                    Toast.makeText(this, R.string.sp_download_pause_toast_NORMAL, Toast.LENGTH_SHORT)
                            .show();
                    showPauseNotification(mCompleteFileCount);
                    if (mIsRunningStitching) {
                        mStitchingManager.pauseStitching();
                    }
                } else {
                    // Non-stitching downloads keep the notification current, with the hidden
                    // amount taken out.
                    updateNotification(mDownloadProgress - mHiddenProgress + mStitchedProgress
                            + mStitchedCount * STITCHED_PROGRESS_MAX, "",
                            mCompleteFileCount, mFileCount);
                }
            }
        }
    }

    /**
     * Fails the current file through its listener's onException, which deletes the partial file
     * and clears mIsRunningDownload, so the worker loop stops.
     */
    public void cancelDownloadIfRunning() {
        if (mIsRunningDownload) {
            if (mListener != null) {
                Log.d(TAG, "force stop download isForeground - " + mIsForeground);
                mListener.onException(new Exception("Canceled by activity destroy"));
            }
        }
    }

    /**
     * Sets the flag that onDataReceive checks to stop the transfer. A running stitch is cancelled
     * through the listener, the engine is released and the download thread waiting for the stitch
     * is woken.
     */
    public void cancelByUser() {
        mIsDownloadCancel = true;
        if (mIsRunningStitching) {
            // A running stitch is ended through onCancelled, which deletes the file, informs the
            // client and shows the cancel toast.
            mListener.onCancelled();
            mHandler.sendEmptyMessage(MSG_RELEASE_ENGINE);
            mIsRunningStitching = false;
            unlockDownload();
        }
    }

    /**
     * Bytes received so far across the whole batch.
     */
    public long getReceivedSize() {
        return mReceiveLength;
    }

    /**
     * Sum of the item sizes in bytes, or the size from the start intent.
     */
    public long getTotalSize() {
        return mTotalLength;
    }

    /**
     * Does nothing for a missing file or a path without ".tmp"; the scan, and so the listener,
     * runs only when the rename succeeds.
     */
    private void renameAndScanMedia(String path,
            OnScanCompletedListener listener) {
        File file = new File(path);

        if (file.exists() && path.endsWith(TEMP_EXT)) {
            StringBuilder sb = new StringBuilder(path);
            Log.d(TAG, "temp file: " + path);
            int len = sb.length();
            // Strips the suffix, for example "/x/a.mp4.tmp" becomes "/x/a.mp4".
            path = sb.delete(len - TEMP_EXT.length(), len).toString();

            File savedFile = new File(path);
            Log.d(TAG, "rename temp file to : " + savedFile.getAbsolutePath());
            if (file.renameTo(savedFile)) {
                MediaScannerConnection.scanFile(OscDownloadService.this,
                        new String[]{savedFile.getPath()}, null, listener);
            }
        }
    }

    /**
     * Deletes every ".tmp" file in the album folder before a batch starts, so partial files from
     * an interrupted run do not remain.
     */
    private void deleteTemporaryFileIfExist() {
        String destPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + StorageAlbumUtils.STORAGE_ALBUM_PATH;

        File dest = new File(destPath);
        if (dest.isDirectory() && dest.exists()) {
            String[] list = dest.list();

            // File.list returns null on an I/O error, and then nothing is deleted.
            if (list == null) {
                return;
            }

            for (int i = 0; i < list.length; i++) {
                if (list[i].endsWith(TEMP_EXT)) {
                    Log.d(TAG, "Remove temp file - " + list[i]);
                    new File(dest, list[i]).delete();
                }
            }
        }
    }

    /**
     * For example, with progress 1200 and mHiddenProgress 5, it reports 1195 and lowers the hidden
     * amount to 4, so the subtracted amount drains one unit per report.
     */
    private void progressCallback(int progress) {
        if (mCallback != null) {
            if (mHiddenProgress > 0) {
                mCallback.onProgress(progress - mHiddenProgress, mCompleteFileCount, mFileCount);
                mHiddenProgress--;
            } else {
                mCallback.onProgress(progress, mCompleteFileCount, mFileCount);
            }
        }
    }

    /**
     * Scales the engine's progress value into the stitch units added to download progress.
     */
    private void setStitchedPercent(int progress) {
        mStitchedProgress = (int)(progress / 0.042863266180882986d);
    }

    /**
     * Receives engine events for the file stitched last; completion or cancel wakes the waiting
     * worker.
     */
    StitchingListener mStitchingListener = new StitchingListener() {

        @Override
        public void onStartStitching() {
            Log.d(TAG, "Start stitching");
            // Marks the stitch as started, so a later return to the foreground resumes it instead
            // of starting it again.
            mWaitStitchPath = "";
        }

        @Override
        public void onProgressStitching(int progress) {
            // Stitch progress is not reported in the background or after the stitch has ended.
            if (mIsForeground && mIsRunningStitching) {
                setStitchedPercent(progress);
                progressCallback(mDownloadProgress + mStitchedProgress
                        + mStitchedCount * STITCHED_PROGRESS_MAX);
            }
        }

        @Override
        public void onErrorStitching(int errorCode) {
            Log.d(TAG, "Stitching error code = " + errorCode);
            // Stitch errors take the same path as transfer errors: the file is deleted, the engine
            // released and the worker woken.
            mListener.onException(new StitchException(errorCode));
        }

        @Override
        public void onCancelStitching() {
            Log.d(TAG, "Canceled stitching");
            unlockDownload();
            mIsRunningStitching = false;
        }

        @Override
        public void onCompleteStitching(String path) {
            // Captures the index now because the scan callback runs later, after
            // mCompleteFileCount has moved on.
            final int stitchedItemIndex = mCompleteFileCount;
            renameAndScanMedia(path, new OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Gives the stitched file the capture date of the remote item rather than its
                    // write time.
                    DBUtil.updateDateTaken(OscDownloadService.this, uri, mDownloadItems.get(
                            stitchedItemIndex).getDateInMs());

                    File f = new File(path);
                    // Records the saved size of the stitched file on its item.
                    mDownloadItems.get(stitchedItemIndex).setDownloadedSize(f.length());
                    if (mCallback != null) {
                        mCallback.onScanComplete(path);
                    }
                }
            });
            // Wakes the worker so the next file can start.
            unlockDownload();
            mIsRunningStitching = false;
            mStitchedCount++;
            mStitchedProgress = 0;

            // Stitched files are counted only here, not in onComplete, so the last stitch ends the
            // batch.
            mCompleteFileCount++;
            if (mCompleteFileCount == mFileCount) {
                mIsRunningDownload = false;
                if (mCallback != null) {
                    mCallback.onCompleteDownload(mIsForeground);
                }
                mHandler.sendEmptyMessage(MSG_RELEASE_ENGINE);
            }
        }
    };

    /**
     * Starts an internal batch. The stitching manager is fetched and given this service's listener
     * for each batch, and addedProgressByStitching widens the notification scale.
     */
    public void download(ArrayList<MediaItem> downloadItems,
            int addedProgressByStitching) {
        mStitchingManager = StitchingManagerWrapper.getStitchingManager();
        mStitchingManager.setListener(mStitchingListener);
        mFileCount = downloadItems.size();
        mTotalLength = 0;
        mLocalPaths = new String[mFileCount];
        mAddedProgress = addedProgressByStitching;
        setDownloadStartState();
        mDownloadItems = downloadItems;
        // The total bytes are the denominator for all download progress in the batch.
        for (int i = 0; i < mFileCount; i++) {
            mTotalLength += downloadItems.get(i).getSize();
        }
        startDownload();
    }

    /**
     * Exported path: always one file, with progress shown only in notifications because
     * mIsForeground is set false.
     */
    private void download(String remoteUri, long size, long dateTaken) {
        mFileCount = 1;
        mTotalLength = size;
        mLocalPaths = new String[mFileCount];
        mIsForeground = false;
        mDateTakenFromStreamingPlayer = dateTaken;
        setDownloadStartState();
        mDownloadUriString = remoteUri;
        startDownload();
    }

    /**
     * Resets the counters and flags shared by both modes; the progress fields are reset by the
     * worker when it starts.
     */
    private void setDownloadStartState() {
        mReceiveLength = mCompleteFileCount = 0;
        mIsRunningDownload = true;
        mIsDownloadCancel = false;
        mIsChangeMode = false;
    }

    /**
     * Clears leftover temporary files, then runs the batch on a new worker thread.
     */
    private void startDownload() {
        deleteTemporaryFileIfExist();

        // An internal batch with no callback is marked not running and nothing is fetched.
        if (mMode != MODE_EXPORTED_DOWNLOAD) {
            if (mCallback == null) {
                mIsRunningDownload = false;
                return;
            } else {
                mCallback.onStartDownload(mFileCount);
            }
        }

        mDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mDownloadProgress = 0;
                mHiddenProgress = 0;
                mStitchedCount = 0;
                mStitchedProgress = 0;
                // Automatic disconnect is turned off while files are fetched and turned on again
                // when the loop ends for any reason.
                ConnectionHelper.setAutoDisconnect(getApplicationContext(), false);
                String remoteUri = null;
                // Ends early once completion, cancel or error clears mIsRunningDownload.
                for (int i = 0; i < mFileCount && mIsRunningDownload; i++) {
                    // Waits until the previous file has finished stitching.
                    if (mIsRunningStitching) {
                        lockDownload();
                    }
                    // Checked again because an error or cancel can end the batch during the wait.
                    if (!mIsRunningDownload) {
                        break;
                    }
                    if (mMode == MODE_EXPORTED_DOWNLOAD) {
                        remoteUri = mDownloadUriString;
                    } else {
                        remoteUri = mDownloadItems.get(i).getContentUri().toString();
                    }

                    // Exported mode skips the space check; internal mode checks free space for
                    // each item's size.
                    if (mMode == MODE_EXPORTED_DOWNLOAD
                            || StorageStateManager.hasAvailableSpaceForSize(OscDownloadService.this,
                            false, mDownloadItems.get(i).getSize())) {
                        mLocalPaths[i] = getLocalFilePath(remoteUri);
                        File dir = new File(mLocalPaths[i]).getParentFile();
                        // Creates the album folder on first use.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // A file already saved under the name gets a numbered name instead.
                        File f = new File(mLocalPaths[i].substring(0,
                                mLocalPaths[i].length() - TEMP_EXT.length()));
                        if (f.exists()) {
                            // For example, if "/x/a.mp4" exists, the file is written as
                            // "/x/a(1).mp4.tmp".
                            mLocalPaths[i] = setDuplicatedFilePath(f.getPath()) + TEMP_EXT;
                        }
                        // Each file gets its own listener and output path; closeStream runs once
                        // runDownloadOscCommand returns.
                        mListener = new MyDataReceivingListener(mLocalPaths[i]);
                        runDownloadOscCommand(remoteUri, i);
                        mListener.closeStream();
                    } else {
                        // Out of space: a background run shows the error notification, a
                        // foreground client gets ERROR_FULL_MEMORY, and the loop ends.
                        if (!mIsForeground) {
                            showErrorNotification();
                        }
                        if (mCallback != null && mIsForeground) {
                            mCallback.onException(new Exception(), null, ERROR_FULL_MEMORY);
                        }
                        mIsRunningDownload = false;
                        break;
                    }
                }
                ConnectionHelper.setAutoDisconnect(getApplicationContext(), true);
            }
        });
        mDownloadThread.start();
    }

    /**
     * Fetches one remote file into mListener and decides beforehand whether it will be stitched.
     */
    private void runDownloadOscCommand(String remoteUri, int i) {
        try {
            // Reset for each file, so only the file in progress controls stitching and
            // notification throttling.
            mNeedToStitch = false;
            if (mMode == MODE_EXPORTED_DOWNLOAD) {
                Log.d(TAG, "[Performance] Download start");
                OscController.getInstance(this).getFile(remoteUri, mListener);
            } else {
                Log.d(TAG, "[Performance] Download start : " + mDownloadItems.get(i).getSize()
                        / 1024 + "Kb");
                // Only videos not yet stitched are stitched, and only when the engine supports it.
                if (mDownloadItems.get(i).getMediaType() == MediaObject.MEDIA_TYPE_VIDEO
                        && mDownloadItems.get(i).isNotStitched()
                        && mStitchingManager.isSupportStitching()) {
                    mNeedToStitch = true;
                    // In the background, the pause notification shows at once because the stitch
                    // cannot run until the foreground.
                    if (!mIsForeground) {
                        showPauseNotification(i);
                    }
                }
                OscController.getInstance(this).getFile(remoteUri, mListener);
            }
            Log.d(TAG, "[Performance] Download end");
        } catch (OscException e) {
            Log.w(TAG, "exception :" + e.getMessage() + e.toString());
        } catch (OscIOException e) {
            Log.w(TAG, "exception :" + e.getMessage());
        }
    }

    /**
     * Blocks the download thread on the service monitor while the previous file is still
     * stitching. The flag is read under the monitor, so a stitch that ends first is not waited for.
     * It is released only by unlockDownload, which clears the flag and is called on stitch
     * completion, cancel, error, or when the service returns to the foreground without a pending
     * stitch.
     */
    private void lockDownload() {
        synchronized (this) {
            try {
                while (mIsRunningStitching) {
                    // wait releases the monitor, so unlockDownload can enter and notify.
                    wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait even if the stitching flag is still set.
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is cleared inside the monitor before notifyAll, so the waiting loop in lockDownload
     * exits.
     */
    private void unlockDownload() {
        synchronized (this) {
            mIsRunningStitching = false;
            notifyAll();
        }
    }

    /**
     * Writes one file's bytes to its temporary path and decides, on completion, whether to stitch
     * or to rename and scan.
     */
    private class MyDataReceivingListener extends DataReceivingListener {
        /**
         * Date written to the media database after the scan; 0 leaves the scanner's value.
         */
        private long mDateTaken;
        private FileOutputStream mFos;
        private String mFileName;
        private String mPath;

        public MyDataReceivingListener(String path) {
            mPath = path;
        }

        @Override
        public void closeStream() {
            if (mFos != null) {
                try {
                    mFos.close();
                } catch (Throwable t) {
                    Log.w(TAG, "close fail", t);
                }
            }
        }

        @Override
        public void onStart(long contentLength) {
            super.onStart(contentLength);
            try {
                // Opens the temporary file for writing and replaces any earlier content.
                mFos = new FileOutputStream(mPath);
                mFileName = new File(mPath).getName();

                if (mMode == MODE_EXPORTED_DOWNLOAD) {
                    mHandler.sendEmptyMessage(MSG_START_DOWNLOAD);
                    mDateTaken = mDateTakenFromStreamingPlayer;
                } else {
                    // The item in progress is found through mCompleteFileCount.
                    mDateTaken = mDownloadItems.get(mCompleteFileCount).getDateInMs();
                }
            } catch (FileNotFoundException e) {
                String remoteUri = null;
                mIsDownloadCancel = true;
                if (mMode == MODE_EXPORTED_DOWNLOAD) {
                    remoteUri = mDownloadUriString;
                } else {
                    remoteUri = mDownloadItems.get(mCompleteFileCount).getContentUri().toString();
                }
                OscController.getInstance(OscDownloadService.this).cancelTransfer(remoteUri);
                Log.w(TAG, "file not found :" + e.getMessage());
                onException(e);
            }
        }

        @Override
        public void onDataReceive(byte[] data) {
            super.onDataReceive(data);
            // After cancellation, chunks are dropped and each one asks the controller again to
            // cancel this uri.
            if (mIsDownloadCancel) {
                String remoteUri;
                if (mMode == MODE_EXPORTED_DOWNLOAD || mIsChangeMode) {
                    remoteUri = mDownloadUriString;
                } else {
                    remoteUri = mDownloadItems.get(mCompleteFileCount).getContentUri().toString();
                }
                OscController.getInstance(OscDownloadService.this).cancelTransfer(remoteUri);
            } else {
                try {
                    mFos.write(data);
                    mReceiveLength += data.length;
                    // For example, 3,000,000 of 12,000,000 bytes gives 3,000,000 × 1000 /
                    // 12,000,000 = 250; the long product is divided before the cast.
                    int progress = (int) ((mReceiveLength * DOWNLOAD_PROGRESS_MAX) / mTotalLength);
                    // Reports are sent only when the integer progress value changes.
                    if (mDownloadProgress != progress) {
                        // Only an internal, foreground run reports to the client; any other run
                        // updates the notification.
                        if (mMode == MODE_INTERNAL_DOWNLOAD && mIsForeground) {
                            progressCallback(progress + mStitchedCount * STITCHED_PROGRESS_MAX);
                        } else {
                            updateNotification(progress - mHiddenProgress
                                    + mStitchedCount * STITCHED_PROGRESS_MAX, mFileName,
                                    mCompleteFileCount, mFileCount);
                            if (mNeedToStitch) {
                                // For a file to be stitched, the new units are added to the hidden
                                // amount, for example 10 units from 300 to 310; updateNotification
                                // skips such files anyway.
                                mHiddenProgress = mHiddenProgress + (progress - mDownloadProgress);
                            }
                        }
                    }
                    mDownloadProgress = progress;
                } catch (IOException e) {
                    // A failed write, e.g. on full storage, stops the transfer and fails the file
                    // through onException, as when the file cannot be opened.
                    Log.w(TAG, "stream write error :" + e.getMessage());
                    OscController.getInstance(OscDownloadService.this).cancelTransfer(
                            mMode == MODE_EXPORTED_DOWNLOAD || mIsChangeMode ? mDownloadUriString
                            : mDownloadItems.get(mCompleteFileCount).getContentUri().toString());
                    onException(e);
                }
            }
        }

        @Override
        public void onComplete() {
            // The stream is closed before the file is renamed or given to the stitching engine.
            super.onComplete();
            Utils.closeSilently(mFos);
            // Setting the stitching flag makes the worker wait before the next file; in the
            // background the path is kept for setIsForeground to start the stitch later.
            if (mNeedToStitch) {
                mIsRunningStitching = true;
                if (!mIsForeground) {
                    mWaitStitchPath = mPath;
                } else {
                    mStitchingManager.startStitching(mPath, OscDownloadService.this);
                }
            } else {
                // Files that are not stitched are renamed and scanned at once.
                renameAndScanMedia(mPath, new OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (mDateTaken != 0) {
                            DBUtil.updateDateTaken(OscDownloadService.this, uri, mDateTaken);
                        }

                        // Exported completion is reported only after the scan, with a notification
                        // that opens the saved file.
                        if (mMode == MODE_EXPORTED_DOWNLOAD) {
                            mHandler.sendEmptyMessage(MSG_DONE_DOWNLOAD);
                            sendBroadcast(new Intent(ACTION_VIDEO_TASK_COMPLETE));
                            showCompleteNotification(path);
                        }

                    }
                });
                // This counter also moves the file index forward for the next onStart.
                mCompleteFileCount++;
                if (mCompleteFileCount == mFileCount) {
                    mIsRunningDownload = false;
                    // Internal batches end here; the engine is released even if nothing was
                    // stitched.
                    if (mMode == MODE_INTERNAL_DOWNLOAD) {
                        if (!mIsForeground) {
                            showCompleteNotification();
                        }
                        if (mCallback != null) {
                            mCallback.onCompleteDownload(mIsForeground);
                        }
                        mHandler.sendEmptyMessage(MSG_RELEASE_ENGINE);
                    }
                }
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            Utils.closeSilently(mFos);
            deleteDownloadedFile();
            if (mIsRunningDownload && mCallback != null) {
                mCallback.onCancel();
            }
            mHandler.sendEmptyMessage(MSG_CANCEL_DOWNLOAD);
            mIsRunningDownload = false;
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            Utils.closeSilently(mFos);
            deleteDownloadedFile();
            if (!mIsForeground) {
                showErrorNotification();
            }
            mIsRunningDownload = false;
            if (mIsRunningStitching) {
                mHandler.sendEmptyMessage(MSG_RELEASE_ENGINE);
                unlockDownload();
                mIsRunningStitching = false;
            }

            // An exported run only broadcasts the failure; an internal run reports to a foreground
            // client.
            if (mMode == MODE_EXPORTED_DOWNLOAD) {
                sendBroadcast(new Intent(ACTION_VIDEO_TASK_FAILED));
            } else if (mCallback != null && mIsForeground) {
                ArrayList<MediaItem> retryDownloadItems = null;
                // The retry list holds the failed item and every item after it; after a mode
                // change, no retry list is built.
                if (!mIsChangeMode) {
                    retryDownloadItems = new ArrayList<MediaItem>(mDownloadItems.subList(
                            mCompleteFileCount, mDownloadItems.size()));
                }
                if (e instanceof StitchException) {
                    int stitchingErrorCode = ((StitchException) e).getErrorCode();
                    switch (stitchingErrorCode) {
                        // Stitch error code 1 is reported as ERROR_FULL_MEMORY, with no retry
                        // list.
                        case 1:
                            mCallback.onException(e, null, ERROR_FULL_MEMORY);
                            break;
                        default:
                            mCallback.onException(e, retryDownloadItems, ERROR_NORMAL);
                            break;
                    }
                } else {
                    mCallback.onException(e, retryDownloadItems, ERROR_NORMAL);
                }
            }
        }

        /**
         * Removes the media database row and the file at the current index, for both the temporary
         * and the scanned forms.
         */
        private void deleteDownloadedFile() {
            GalleryApp app = (GalleryApp)getApplication();
            // Builds the data manager path of the album's delete filter set, whose monitor guards
            // the removal.
            String path = "/local/all/" + GalleryUtils.getBucketId(
                    StorageStateManager.getStoragePath(getApplicationContext(), false)
                    + StorageAlbumUtils.STORAGE_ALBUM_PATH);
            String setPathString = "/filter/delete/{" + path + "}";
            MediaSet mediaSet = app.getDataManager().getMediaSet(setPathString);
            synchronized (mediaSet) {
                int deleteItemIndex = mCompleteFileCount;
                Uri uri;
                // A download taken over from exported mode is deleted from the video table;
                // internal items pick the table by media type.
                if (mMode == MODE_EXPORTED_DOWNLOAD || mIsChangeMode) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    if (mDownloadItems.get(deleteItemIndex).getMediaType()
                            == MediaObject.MEDIA_TYPE_VIDEO) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                }
                // Matches the row by the "_data" column, which holds the file path.
                int fileDeleted = getContentResolver().delete(uri, "_data=?", new String[] {
                    mLocalPaths[deleteItemIndex]
                });
                // If no row matched, it is only logged, and the file is still removed from disk.
                if (fileDeleted == 0) {
                    Log.e(TAG, "Delete query failed.");
                }

                File file = new File(mLocalPaths[deleteItemIndex]);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Created on the thread that builds the service, so toasts and engine release sent from the
     * worker run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_START_DOWNLOAD:
                    Toast.makeText(
                            OscDownloadService.this,
                            ConfigFactory.getCustomConfiguration().getSpannedString(
                                    OscDownloadService.this,
                                    12),
                                    Toast.LENGTH_LONG).show();
                    break;
                case MSG_DONE_DOWNLOAD:
                    Toast.makeText(OscDownloadService.this, R.string.sp_downloaded,
                            Toast.LENGTH_LONG).show();
                    // Clears the date so a later download does not reuse it.
                    mDateTakenFromStreamingPlayer = 0;
                    break;
                case MSG_CANCEL_DOWNLOAD:
                    Toast.makeText(OscDownloadService.this, R.string.sp_canceled_NORMAL,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_RELEASE_ENGINE:
                    // The engine exists only after an internal batch has started.
                    if (mStitchingManager != null) {
                        mStitchingManager.release();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Progress starts as indeterminate until the first update; exported notifications cancel when
     * touched, internal ones are ongoing.
     */
    private void initNotification(PendingIntent pendingIntent) {
        mNotifyId = ID_NOTIFICATION_INTERNAL;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_menu_download);
        mBuilder.setTicker(getString(R.string.sp_downloading));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setProgress(DOWNLOAD_PROGRESS_MAX, 0, true);
        // Placeholder text that later updates replace.
        mBuilder.setContentText("fileName");
        if (mMode == MODE_EXPORTED_DOWNLOAD) {
            mBuilder.setAutoCancel(true);
        } else {
            mBuilder.setOngoing(true);
        }
    }

    /**
     * Keeps the builder's content intent current when the mode changes without building a new
     * builder.
     */
    private void setPendingIntent(PendingIntent pendingIntent) {
        if (mBuilder != null) {
            mBuilder.setContentIntent(pendingIntent);
        }
    }

    /**
     * For one file, the title shows a percentage; for example, 500 units with no stitch progress
     * and mAddedProgress 2333 give 500 × 100 / 3333 = 15. With several files, the title shows the
     * file's position in the batch.
     */
    private void showPauseNotification(int completeFileCount) {
        Spanned pausedTitle = null;
        if (mFileCount == 1) {
            pausedTitle = ConfigFactory.getCustomConfiguration().getSpannedString(
                    OscDownloadService.this, 9,
                    (mDownloadProgress + mStitchedProgress - mHiddenProgress) * 100
                            / (mAddedProgress + DOWNLOAD_PROGRESS_MAX));
        } else {
            pausedTitle = ConfigFactory.getCustomConfiguration().getSpannedString(
                    OscDownloadService.this, 7,
                    (completeFileCount + 1), mFileCount);
        }
        mBuilder.setContentTitle(pausedTitle);
        // The bar uses the same scale as updateNotification: mAddedProgress plus
        // DOWNLOAD_PROGRESS_MAX.
        mBuilder.setProgress(mAddedProgress + DOWNLOAD_PROGRESS_MAX, mDownloadProgress
                + mStitchedProgress - mHiddenProgress
                + mStitchedCount * STITCHED_PROGRESS_MAX, false);
        mBuilder.setContentText(getString(R.string.sp_download_pause_content_NORMAL));
        mNotificationManager.notify(mNotifyId, mBuilder.build());
    }

    /**
     * The error notification stops the progress bar and can be dismissed; in exported mode it uses
     * its own id and has no content intent.
     */
    private void showErrorNotification() {
        mBuilder.setProgress(0, 0, false);
        mBuilder.setContentTitle(getString(R.string.sp_download_error_NORMAL));
        mBuilder.setContentText(null);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);

        if (mMode == MODE_INTERNAL_DOWNLOAD) {
            mNotificationManager.notify(mNotifyId, mBuilder.build());
        } else {
            mBuilder.setContentIntent(null);
            mNotificationManager.notify(ID_NOTIFICATION_EXPORTED, mBuilder.build());
        }
    }

    /**
     * Internal batch completion, shown only when the batch ends in the background.
     */
    private void showCompleteNotification() {
        mBuilder.setContentTitle(getString(R.string.sp_downloaded_notification_NORMAL));
        mBuilder.setProgress(0, 0, false);
        mNotificationManager.notify(mNotifyId, mBuilder.build());
    }

    /**
     * Touching this notification broadcasts the saved file's uri with the running flag cleared.
     */
    private void showCompleteNotification(String path) {
        Intent sendingIntent = new Intent();
        sendingIntent.setAction(ACTION_VIDEO_TASK);
        sendingIntent.putExtra(KEY_DOWNLOADING, false);
        sendingIntent.putExtra(KEY_URI, Uri.parse("file://" + path));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, sendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentTitle(getString(R.string.sp_downloaded));
        mBuilder.setProgress(0, 0, false);

        mNotificationManager.notify(ID_NOTIFICATION_EXPORTED, mBuilder.build());
    }

    /**
     * Time of the last notification update, used for throttling.
     */
    private long mLastUpdateTime = System.nanoTime();

    /**
     * Returns early if less than 100 ms has passed since the last update or the current file will
     * be stitched.
     */
    private void updateNotification(int progress, String fileName, int completeCount, int totalCount) {
        long timeNow = System.nanoTime();
        if (timeNow - mLastUpdateTime < MIN_UPDATE_INTERVAL || mNeedToStitch) {
            return;
        }

        Spanned contentTitle = null;
        // For one file, the percent is, for example, 800 × 100 / (0 + 1000) = 80.
        if (totalCount == 1) {
            contentTitle = ConfigFactory.getCustomConfiguration().getSpannedString(
                    OscDownloadService.this, 8,
                    progress * 100 / (mAddedProgress + DOWNLOAD_PROGRESS_MAX));
        } else {
            contentTitle = ConfigFactory.getCustomConfiguration().getSpannedString(
                    OscDownloadService.this, 6,
                    (completeCount + 1), totalCount);
        }
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setProgress(mAddedProgress + DOWNLOAD_PROGRESS_MAX, progress, false);
        if (mMode == MODE_EXPORTED_DOWNLOAD) {
            mBuilder.setContentText(fileName);
            mNotificationManager.notify(ID_NOTIFICATION_EXPORTED, mBuilder.build());
        } else {
            mBuilder.setContentText(null);
            mNotificationManager.notify(mNotifyId, mBuilder.build());
        }

        // The time is taken after the update, so the interval is measured from when the
        // notification was posted.
        mLastUpdateTime = System.nanoTime();
    }

    /**
     * The exported id is cancelled only while an exported download is running; otherwise mNotifyId
     * is used.
     */
    private void cancelNotification() {
        if (mNotificationManager != null) {
            if (mIsRunningDownload && mMode == MODE_EXPORTED_DOWNLOAD) {
                mNotificationManager.cancel(ID_NOTIFICATION_EXPORTED);
            } else {
                mNotificationManager.cancel(mNotifyId);
            }
        }
    }

    /**
     * Keeps only the last name part of the remote path, for example "a/b.mp4" becomes
     * "<storage>/<album>/b.mp4.tmp".
     */
    private String getLocalFilePath(String filePath) {
        String fileName = new File(filePath).getName();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + StorageAlbumUtils.STORAGE_ALBUM_PATH
                + File.separator + fileName + TEMP_EXT;
    }

    /**
     * Inserts a counter before the last extension of a saved file's path. For example, "/x/a.mp4"
     * becomes "/x/a(1).mp4". A path with no dot after index 0 is returned unchanged.
     */
    private String setDuplicatedFilePath(String localFilePath) {
        String extension = "";
        int fileExtPosition = 0;
        int index = 1;

        // Walks backward and collects characters until the first dot, then reverses them to get
        // the extension with its dot.
        for (int i = localFilePath.length() - 1; i > 0; i--) {
            extension = extension + localFilePath.charAt(i);
            if (localFilePath.charAt(i) == '.') {
                extension = new StringBuffer(extension).reverse().toString();
                fileExtPosition = i;
                break;
            }
        }

        // Insert the counter before the extension only when one was found
        if (fileExtPosition > 0) {
            String basePath = localFilePath.substring(0, fileExtPosition);
            localFilePath = basePath + "(" + index + ")" + extension;
        }

        // Raises the counter while the name exists, for example "a(1).mp4" becomes "a(2).mp4".
        while (fileExtPosition > 0 && new File(localFilePath).exists()) {
            index++;
            String oldCounter = "(" + (index - 1) + ")";
            localFilePath = localFilePath.replace(oldCounter, "(" + index + ")");
        }
        return localFilePath;
    }

}
