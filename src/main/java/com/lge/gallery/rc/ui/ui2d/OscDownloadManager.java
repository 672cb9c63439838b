/*
 * Binds the activity to a download service, hands it lists of media items, and mirrors its
 * callbacks in a progress dialog, toasts and error dialogs. onResume binds the first time and
 * later re-registers this object as the callback. onPause and onResume pass the foreground state
 * to the service, and release cancels any running download and unbinds. Service callbacks post to
 * the UI thread before they touch any dialog. A normal failure keeps the items to retry and sends
 * them through a handler that counts failures. It stops offering Retry once MAX_RETRY_COUNT is
 * reached.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.lge.gallery.custom.ConfigFactory;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.osc.connection.listener.OscDownloadServiceListener;
import com.lge.gallery.rc.R;
import com.lge.gallery.rc.service.OscDownloadService;
import com.lge.gallery.rc.util.MediaViewHelper;
import com.lge.gallery.util.ConnectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OscDownloadManager implements OscDownloadServiceListener {
    private static final String TAG = "OscDownloadManager";
    /**
     * Read once when the class loads. It decides whether unstitched items add extra progress range
     * and whether the received byte count is scaled from the dialog's progress.
     */
    private static final boolean IS_STITCHING_SUPPORTED = ConfigFactory.getCustomConfiguration()
            .getStitchingManager().isSupportStitching();

    private static final int MESSAGE_INIT_RETRY_COUNT = 0;
    private static final int MESSAGE_RETRY_DOWNLOAD = 1;
    /**
     * Two means the first failure after a fresh download offers Retry and the second does not. The
     * first failure moves the count from 0 to 1, and 1 >= 2 is false. The second moves it to 2, so
     * withoutRetry is true.
     */
    private static final int MAX_RETRY_COUNT = 2;

    public static final boolean ALWAYS_SHOW_PROGRESS_COUNT = true;

    /**
     * Called right after a request is handed off, whether or not the service was bound to receive
     * it.
     */
    public interface DownloadStartListener {
        void onDownloadStart();
    }

    /**
     * onComplete can fire from both onCompleteDownload and onScanComplete. onRetry fires after the
     * user taps Retry.
     */
    public interface DownloadCompleteListener {
        void onComplete();

        void onRetry();
    }

    private Activity mActivity;
    private DetailedProgressDialog mProgressDialog;

    /**
     * Set when the connection is established and nulled on disconnect. Every other use in this
     * class is guarded by mIsBound.
     */
    public OscDownloadService mService;

    private boolean mIsForeground = true;
    /**
     * Becomes true only in onServiceConnected, not when the bind request is made. Until then,
     * download requests build the dialog but are not sent to the service.
     */
    private boolean mIsBound = false;
    /**
     * True from the bind request until release, so release can undo a bind that has not connected
     * yet.
     */
    private boolean mIsBinding = false;
    /**
     * Set only by the single-item download, and consumed by onScanComplete to open the player.
     */
    private boolean mNeedToStartPlayer = false;
    /**
     * Kept so onProgress can always let the final progress value through its throttle.
     */
    private int mMaxProgress;
    private boolean mMultiDownload = false;

    private DownloadCompleteListener mListener;
    /**
     * Items the service reported for retry. Cancelling the progress dialog or the retry dialog
     * clears them, which disables any later retry.
     */
    private ArrayList<MediaItem> mRetryItems;

    /**
     * Time of the last progress UI update. It is written on the UI thread and read on the callback
     * thread to throttle updates.
     */
    private long mLastUpdateTime;

    public OscDownloadManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. mIsBound stays false until onServiceConnected
     * runs.
     */
    private void doBindService() {
        Intent i = new Intent(mActivity, OscDownloadService.class);
        mActivity.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        mIsBinding = true;
    }

    /**
     * On connect it registers this object for callbacks and marks the service foreground, because
     * a connection only happens from onResume.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((OscDownloadService.DownloadServiceBinder) service).getService();
            mService.registerCallback(OscDownloadManager.this);
            mService.setIsForeground(true);
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Lets the service and the retry handler know the activity is hidden, and releases the
     * dialog's screen wake lock until onResume.
     */
    public void onPause() {
        mIsForeground = false;
        if (mIsBound) {
            mService.setIsForeground(mIsForeground);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setKeepScreenOn(false);
        }
    }

    /**
     * The first resume binds. After that, the callback is registered again and the foreground flag
     * restored, and the wake lock is reacquired if the dialog is showing.
     */
    public void onResume() {
        mIsForeground = true;
        if (mIsBound) {
            mService.registerCallback(this);
            mService.setIsForeground(mIsForeground);
        } else {
            doBindService();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setKeepScreenOn(true);
        }
    }

    /**
     * Any running download is cancelled before unbinding. A binding not yet connected is undone
     * too. Clearing mIsBound lets a later onResume bind again.
     */
    public void release() {
        if (mIsBound) {
            Log.d(TAG, "release download manager");
            mService.cancelDownloadIfRunning();
            mActivity.unbindService(mConnection);
            mIsBound = false;
        } else if (mIsBinding) {
            mActivity.unbindService(mConnection);
        }
        mIsBinding = false;
    }

    /**
     * Wraps one item as a single, non-multi-selection request and remembers whether to open the
     * player once it is scanned.
     */
    public void download(MediaItem item, boolean needToStartPlayer) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        items.add(item);
        mNeedToStartPlayer = needToStartPlayer;
        download(items, null, false);
    }

    public void download(ArrayList<MediaItem> downloadItems, DownloadStartListener listener, boolean isMultiSelectionDownload) {
        mMultiDownload = isMultiSelectionDownload;
        if(mMultiDownload) {
            Collections.sort(downloadItems, mStitchingComparator);       //Sort so that unstitched items come last.
        }
        // Queued rather than applied at once, so the counter resets when the handler's looper
        // processes it. Retries through the two-argument download never reset it.
        mRetryDownloadHandler.sendEmptyMessage(MESSAGE_INIT_RETRY_COUNT);
        download(downloadItems, listener);
    }

    /**
     * Builds a fresh progress dialog without showing it; onStartDownload shows it. The extra
     * stitching range applies only when at least one item is a video. For example, with stitching
     * supported, a list containing a video and two unstitched items gets a max of
     * DOWNLOAD_PROGRESS_MAX + 2 * STITCHED_PROGRESS_MAX.
     */
    public void download(ArrayList<MediaItem> downloadItems, DownloadStartListener listener) {
        int addedByStitchedProgress = 0;

        if (hasVideoDownload(downloadItems)) {
            if (IS_STITCHING_SUPPORTED) {
                addedByStitchedProgress = getProgressAddedByStitch(downloadItems);
            }
            setProgressDialog(addedByStitchedProgress, downloadItems.size());
            if (mIsBound) {
                mService.download(downloadItems, addedByStitchedProgress);
            }
        } else {
            setProgressDialog(0, downloadItems.size());
            if (mIsBound) {
                mService.download(downloadItems, 0);
            }
        }
        // Must run after setProgressDialog, because it reads the new dialog's progress and max.
        updateDetailedProgress();
        if (listener != null) {
            listener.onDownloadStart();
        }
    }

    private void showMemFullDialog() {
        AlertDialog.Builder alertDialog = new SimpleAlertDialogBuilder(mActivity);
        String title = mActivity.getString(R.string.sp_storage_full_NORMAL);
        String body = mActivity.getString(R.string.sp_internal_mem_full_NORMAL);
        String positive = mActivity.getString(R.string.sp_ok_NORMAL);

        alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialog.setTitle(title);
        alertDialog.setMessage(body);
        alertDialog.setPositiveButton(positive, null);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Treats false as smaller than true, so stitched items sort before unstitched ones.
     * Collections.sort is stable, so each group keeps its original order.
     */
    private Comparator<MediaItem> mStitchingComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem lItem, MediaItem rItem) {
            return lItem.isNotStitched() == rItem.isNotStitched() ? 0 : lItem.isNotStitched() ? 1 : -1;
        }
    };

    /**
     * Adds STITCHED_PROGRESS_MAX per unstitched item. Two of them give 2 * STITCHED_PROGRESS_MAX,
     * and an empty list gives 0.
     */
    private int getProgressAddedByStitch(ArrayList<MediaItem> downloadItems) {
        int addCount = 0;

        for (int i = 0; i < downloadItems.size(); i++) {
            if(downloadItems.get(i).isNotStitched()) {
                addCount += 1;
            }
        }
        return OscDownloadService.STITCHED_PROGRESS_MAX * addCount;
    }

    /**
     * Returns on the first video found, and false for an empty list.
     */
    private boolean hasVideoDownload(ArrayList<MediaItem> downloadItems) {
        for (int i = 0; i < downloadItems.size(); i++) {
            if (downloadItems.get(i).getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
                return true;
            }
        }
        return false;
    }

    private void setProgressDialog(int addedByStitchedProgress, int itemCount) {
        // The true flag enables keep-screen-on, so a wake lock is held while the dialog is shown.
        mProgressDialog = new DetailedProgressDialog(mActivity, true);

        // The format receives 0 completed items and the item count. onProgress later replaces this
        // message.
        mProgressDialog.setMessage(String.format(ConfigFactory.getCustomConfiguration().getString(mActivity, 6), 0, itemCount));
        // Not cancelable by back or an outside touch, so the negative button is the only way to
        // stop the download from the dialog.
        mProgressDialog.setCancelable(false);
        mMaxProgress = addedByStitchedProgress + OscDownloadService.DOWNLOAD_PROGRESS_MAX;
        mProgressDialog.setMax(mMaxProgress);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mActivity.getString(R.string.sp_cancel_uppercase_SHORT),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mIsBound) {
                            mService.cancelByUser();
                        }
                        // Dropping the retry items means a later retryToDownload does nothing
                        // after a user cancel.
                        mRetryItems = null;
                    }
                });
    }

    public void showCannotDownloadDialog() {
        AlertDialog.Builder builder = new SimpleAlertDialogBuilder(mActivity);
        builder.setCancelable(false);
        builder.setTitle(R.string.sp_note_NORMAL);
        builder.setMessage(R.string.sp_note_content_NORMAL);
        builder.setPositiveButton(R.string.sp_ok_NORMAL, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setListener(DownloadCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public void onStartDownload(final int itemCount) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog == null) {
                    setProgressDialog(0, itemCount);
                }
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void onCompleteDownload(final boolean isForeground) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if(!mNeedToStartPlayer && isForeground) {
                    if(mMultiDownload) {
                        Toast.makeText(mActivity, R.string.sp_downloaded_select_file_NORMAL, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivity, R.string.sp_downloaded_file_NORMAL, Toast.LENGTH_LONG).show();
                    }
                    mMultiDownload = false;
                }
                if (mListener != null) {
                    mListener.onComplete();
                }
            }
        });
    }

    @Override
    public void onScanComplete(final String path) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mNeedToStartPlayer) {
                    Cursor cursor = null;
                    try {
                        cursor = mActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data = ?",
                                new String[]{path}, null);
                        cursor.moveToNext();
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                        mNeedToStartPlayer = false;
                        MediaViewHelper.startViewer(mActivity, uri, true, false);
                    } catch (Exception e) {
                        Log.w(TAG, "fail to query,  error:" + e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                if (mListener != null) {
                    mListener.onComplete();
                }
            }
        });
    }

    @Override
    public void onProgress(final int progress, final int completeFileCount, final int totalFileCount) {
        // Updates at most once per 10 ms, except when progress equals mMaxProgress, so the final
        // value always shows. Because mLastUpdateTime is written later on the UI thread, several
        // updates can still be queued.
        if (System.currentTimeMillis() - mLastUpdateTime >= 10 || progress == mMaxProgress) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressDialog == null) {
                        setProgressDialog(0, totalFileCount);
                        mProgressDialog.show();
                    }
                    String strMessage;
                    if (totalFileCount == 1) {
                        // completeFileCount + 1 is the file now in progress. With 1 of 3 done, the
                        // message shows 2 and 3.
                        strMessage = String.format(ConfigFactory.getCustomConfiguration().getString(mActivity, 6), completeFileCount + 1,
                                totalFileCount);
                    } else {
                        strMessage = String.format(ConfigFactory.getCustomConfiguration().getString(mActivity, 6), completeFileCount + 1,
                                totalFileCount);
                    }

                    mProgressDialog.setMessage(strMessage);
                    mProgressDialog.setProgress(progress);
                    updateDetailedProgress();
                    mLastUpdateTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * Only runs while bound. It needs mProgressDialog to exist, since it reads and updates it.
     */
    private void updateDetailedProgress() {
        if (mIsBound) {
            long receivedSize = mService.getReceivedSize();
            long totalSize = mService.getTotalSize();

            if (IS_STITCHING_SUPPORTED) {
                // Derive the received size from the dialog's progress ratio.
                receivedSize = mProgressDialog.getProgress() * totalSize / mProgressDialog.getMax();
            }

            mProgressDialog.setDetailedProgressNumber(receivedSize, totalSize);
        }
    }

    @Override
    public void onCancel() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    @Override
    public void onException(final Exception e, final ArrayList<MediaItem> retryDownloadItems, int dialogType) {
        switch (dialogType) {
        case OscDownloadService.ERROR_NORMAL:
            mRetryItems = retryDownloadItems;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    mRetryDownloadHandler.sendEmptyMessage(MESSAGE_RETRY_DOWNLOAD);
                }
            });
            break;
        case OscDownloadService.ERROR_FULL_MEMORY:
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    showMemFullDialog();
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * The retry count lives inside the handler. A failure while in the background neither counts
     * nor shows a dialog.
     */
    private Handler mRetryDownloadHandler = new Handler() {
        private int mRetryCount;

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MESSAGE_INIT_RETRY_COUNT:
                mRetryCount = 0;
                break;
            case MESSAGE_RETRY_DOWNLOAD:
                if (mIsForeground) {
                    mRetryCount++;
                    showRetryDownloadDialog(mRetryCount >= MAX_RETRY_COUNT);
                }
                break;
            }
        }
    };

    /**
     * Cancel and back both clear the retry items. Without a Retry button, the dialog can only end
     * the retry chain.
     */
    private void showRetryDownloadDialog(boolean withoutRetry) {
        AlertDialog.Builder builder = new SimpleAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.sp_download_failed_NORMAL);
        builder.setMessage(R.string.sp_cannot_download_dialog_NORMAL);
        // Retry is offered only while under the limit and while retry items are held.
        if (!withoutRetry && mRetryItems != null) {
            builder.setPositiveButton(R.string.sp_retry_NORMAL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The items are re-sent only while connected to the spherical camera, but
                    // onRetry fires even when no download was re-sent.
                    if (ConnectionHelper.isConnectedToSphericalCamera(mActivity)) {
                        // Goes through the two-argument download, which does not reset the retry
                        // count, so the next failure hides Retry.
                        download(mRetryItems, null);
                    }
                    if (mListener != null) {
                        mListener.onRetry();
                    }
                }
            });
        }
        builder.setNegativeButton(R.string.sp_cancel_uppercase_SHORT, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mRetryItems = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mRetryItems = null;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing unless retry items are held. The held items are sent again whenever the wait
     * dialog is dismissed, which, as with Retry, does not reset the retry count.
     */
    public void retryToDownload(ConnectionWaitDialog.Connection connection) {
        if(mRetryItems != null) {
            ConnectionWaitDialog dialog = new ConnectionWaitDialog(mActivity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    download(mRetryItems, null);
                }
            });
            dialog.setConnection(connection);
            dialog.setWaitTime(5000);
            dialog.show();
        }
    }
}
