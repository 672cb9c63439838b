/*
 * Hosts the full-screen photo page for both local items and items on a connected camera device
 * (OscMediaItem), and holds the behaviour shared by the concrete page states. Subclasses supply
 * the photo view, model, current item and menu through the abstract hooks. The base uses them to
 * drive the lazily built panorama and phone-icon buttons and the share, download and delete menu
 * actions. The lifecycle methods pair the download manager with an optional device state loader,
 * which is registered as listener on resume and detached on pause. A confirmed delete starts a
 * DeleteTask that is kept in mDeleteTask so onDestroy can cancel it.
 */
package com.lge.gallery.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lge.gallery.custom.ConfigFactory;
import com.lge.gallery.custom.StitchingManagerWrapper;
import com.lge.gallery.data.core.FilterDeleteSet;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.local.LocalMediaItem;
import com.lge.gallery.data.osc.OscMediaItem;
import com.lge.gallery.data.osc.connection.listener.DeviceStateListener;
import com.lge.gallery.data.osc.connection.task.DeviceStateLoader;
import com.lge.gallery.rc.R;
import com.lge.gallery.rc.ui.ui2d.DeleteTask;
import com.lge.gallery.rc.ui.ui2d.OscDownloadManager;
import com.lge.gallery.rc.ui.ui2d.ScanningWaitDialog;
import com.lge.gallery.rc.ui.ui2d.SimpleAlertDialogBuilder;
import com.lge.gallery.rc.util.MediaViewHelper;
import com.lge.gallery.rc.util.MltHelper;
import com.lge.gallery.rc.util.ShareHelper;
import com.lge.gallery.sys.CleanViewHelper;
import com.lge.gallery.ui.ButtonView;
import com.lge.gallery.ui.GLView;
import com.lge.gallery.ui.PhotoView;
import com.lge.gallery.ui.TalkBackHelper;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.OscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public abstract class PhotoPageBase extends ActivityState
        implements PhotoView.Listener, DeviceStateListener {
    /**
     * Set true in onCreate; updatePanoramaViewButtonState does nothing while it is false.
     */
    protected boolean mIsPanoramaViewerSupported;
    protected boolean mIsActive;
    protected OscDownloadManager mDownloadManager;
    /**
     * Static, so every page instance reuses one toast. A new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    protected static Toast sToast = null;

    private ButtonView mPanoramaViewButton;
    protected ButtonView mPhoneIcon;
    protected boolean mShowSystemBarOnly;
    /**
     * Target of delete bookkeeping and of device-change notifications, which go to its base set
     * rather than to the filtered view.
     */
    protected FilterDeleteSet mMediaSet;

    /**
     * Handed over by the TaskListener in showDeleteDialog once the user confirms; null until then.
     */
    protected DeleteTask mDeleteTask;
    protected Runnable runOnUIAtResume = null;
    protected boolean mIsNeedToForceMenuUpdate = false;
    /**
     * Reset to false in onResume. While it is true, onPause and onDestroy skip the download
     * manager's onPause and release calls.
     */
    protected boolean mIsDeviceStateChanged = false;
    /**
     * Created only when the launch data carries "isOsc" true, so for local pages it stays null and
     * every lifecycle call on it is skipped.
     */
    private DeviceStateLoader mDeviceStateLoader;

    /**
     * Connect, disconnect and state-change events all ask the base set to notify a content change
     * so it reloads; storage changes are ignored.
     */
    @Override
    public void onDeviceConnected(String deviceName, String deviceId) {
        if (mMediaSet != null) {
            mMediaSet.getBaseSet().notifyContentChanged();
        }
    }

    @Override
    public void onDeviceDisconnected() {
        if (mMediaSet != null) {
            mMediaSet.getBaseSet().notifyContentChanged();
        }
    }

    @Override
    public void onDeviceStorageChanged(String[] supportedStorage) {
    }

    @Override
    public void onDeviceStateChanged(String deviceState) {
        if (mMediaSet != null) {
            mMediaSet.getBaseSet().notifyContentChanged();
        }
    }

    /**
     * Hooks implemented by the concrete page. The base reads the current item through
     * getCurrentMediaItem for the buttons, and through getModel at offset 0 for menu actions and
     * loading state.
     */
    abstract void requestUpdateMenu();

    abstract PhotoView getPhotoView();

    abstract PhotoView.Model getModel();

    abstract void updateCurrentPhoto();

    abstract MediaItem getCurrentMediaItem();

    abstract void requestInvalidate();

    abstract void updateMenuOperations();

    abstract Menu getMenu();

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        // Starts with the system bar hidden, and binds the download manager to the host activity.
        setSysbarState(false);
        mIsPanoramaViewerSupported = true;
        mDownloadManager = new OscDownloadManager(mActivity.getActivity());

        // A null bundle or a missing "isOsc" flag both mean a local page, with no device state
        // loader.
        if (data != null && data.getBoolean("isOsc", false)) {
            mDeviceStateLoader = new DeviceStateLoader(mActivity.getAndroidContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsDeviceStateChanged == false) {
            mDownloadManager.onPause();
        }
        // The navigation bar is shown again whenever the page leaves the foreground.
        CleanViewHelper.showNavigationBar(mGLRootView);

        if (mDeviceStateLoader != null) {
            mDeviceStateLoader.pause();
            // The listener is cleared after pausing, so device callbacks stop reaching a paused
            // page until onResume registers it again.
            mDeviceStateLoader.setDeviceStateListener(null);
        }
    }

    @Override
    protected void onSetUIComponents() {
        setExtendLayout(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first, so a later pause or destroy goes back to handling the download manager
        // unless something sets the flag again.
        mIsDeviceStateChanged = false;
        mDownloadManager.onResume();
        setSystemColor(0, 0, 0);

        if (mDeviceStateLoader != null) {
            // The listener is attached before resume so events from the restarted loader reach
            // this page.
            mDeviceStateLoader.setDeviceStateListener(this);
            mDeviceStateLoader.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsDeviceStateChanged == false) {
            mDownloadManager.release();
        }
        setSysbarState(false);
        // Any delete still running is cancelled as the page goes away.
        cancelTaskIfRunning();
    }

    public void cancelTaskIfRunning() {
        // Only a task in RUNNING status is cancelled. A task that is still pending or already
        // finished is left alone, and null means no delete was ever confirmed.
        if (mDeleteTask != null && mDeleteTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDeleteTask.cancelTask();
        }
    }

    boolean isActiveState() {
        return mIsActive;
    }

    ButtonView getPanoramaViewButton() {
        // Built once on first request and kept in mPanoramaViewButton. It starts invisible and
        // only updatePanoramaViewButtonState shows it.
        if (mPanoramaViewButton == null) {
            ButtonView button = new ButtonView(mActivity.getActivity(),
                    R.drawable.ic_vr_panorama_nor,
                    R.drawable.ic_vr_panorama_pre);
            button.setVisibility(GLView.INVISIBLE);
            button.setListener(new ButtonView.Listener() {
                @Override
                public boolean onButtonSelected(ButtonView button) {
                    boolean result = false;
                    // While GalleryUtils reports an operation in progress, a tap is ignored and
                    // reported as unhandled.
                    if (GalleryUtils.isDoingOperation()) {
                        return result;
                    }
                    MediaItem item = getCurrentMediaItem();
                    if (item != null) {
                        // Unstitched items open the downloaded file directly if a copy exists.
                        // Otherwise they are downloaded, but only when the stitching manager
                        // accepts their width and height.
                        if (item.isNotStitched()) {
                            if (item.isDownloaded()) {
                                Uri uri = GalleryUtils.getDownloadedFileUri(
                                        mActivity.getActivity().getContentResolver(),
                                        item.getDownloadedFilePath(),
                                        false);
                                MediaViewHelper.startViewer(mActivity.getActivity(), uri,
                                        item.is360(), item instanceof LocalMediaItem);
                                result = true;
                            } else {
                                if (!StitchingManagerWrapper.getStitchingManager().
                                        isStitchingSupportedItem(item.getWidth(), item.getHeight(), 0)) {
                                    // Unsupported size: the user sees the cannot-download dialog
                                    // and the tap counts as unhandled.
                                    mDownloadManager.showCannotDownloadDialog();
                                } else {
                                    // Here the second argument is true, whereas the download menu
                                    // action passes false.
                                    mDownloadManager.download(item, true);
                                    result = true;
                                }
                            }
                        } else {
                            // Stitched items go through startPanoramaViewer, which adds extras to
                            // the viewer launch.
                            result = startPanoramaViewer(item);
                        }
                    }
                    return result;
                }

                @Override
                public void onButtonHovered(ButtonView button) {
                    // TalkBack reads the button's name when it is hovered.
                    mTalkBackHelper.requestTalkBack(mActivity.getResources().getString(R.string.sp_360_panorama_button_NORMAL),
                            TalkBackHelper.REQUEST_SELECT);
                }
            });
            mPanoramaViewButton = button;
        }
        return mPanoramaViewButton;
    }

    void hidePanoramaViewButton() {
        if (mPanoramaViewButton != null) {
            mPanoramaViewButton.hide();
        }
    }

    void updatePanoramaViewButtonState(boolean bars) {
        // Nothing happens until the button has been created. After that it is shown only for a 360
        // item that isReadyToViewPanorama accepts; otherwise hide(0) removes it at once.
        if (mIsPanoramaViewerSupported && mPanoramaViewButton != null) {
            final MediaItem item = getCurrentMediaItem();
            if (item != null && item.is360() && isReadyToViewPanorama(item)) {
                mPanoramaViewButton.show();
            } else {
                mPanoramaViewButton.hide(0);
            }
        }
    }

    private boolean isReadyToViewPanorama(MediaItem item) {
        boolean result = true;
        // Non-360 items are never ready. Local 360 items are always ready, and only OSC items face
        // the further check below.
        if (item == null || !item.is360()) {
            result = false;
        } else {
            if (item instanceof OscMediaItem) {
                // a remote item needs either a local copy or a fully loaded current picture
                if (!item.isDownloaded() && getModel().getLoadingState(0) != 1) {
                    result = false;
                }
            }
        }
        return result;
    }

    ButtonView getPhoneIcon() {
        // Created once and starts invisible. It uses the same drawable for both states and gets no
        // listener here, so it only signals that the current item has a local copy.
        if (mPhoneIcon == null) {
            ButtonView button = new ButtonView(mActivity.getActivity(),
                    R.drawable.ic_phone_nor, R.drawable.ic_phone_nor, false);
            button.setVisibility(GLView.INVISIBLE);
            mPhoneIcon = button;
        }
        return mPhoneIcon;
    }

    void hidePhoneIcon() {
        if (mPhoneIcon != null) {
            mPhoneIcon.hide();
        }
    }

    void updatePhoneIcon(boolean bars) {
        if (mPhoneIcon != null) {
            final MediaItem item = getCurrentMediaItem();
            // Both conditions must hold. For example, a downloaded item with bars false still
            // hides the icon immediately.
            if (item != null && bars && item.isDownloaded()) {
                mPhoneIcon.show();
            } else {
                mPhoneIcon.hide(0);
            }
        }
    }

    private boolean startPanoramaViewer(MediaItem item) {
        boolean ret = true;
        if (item != null) {
            Uri uri = null;
            // A downloaded copy is looked up by file path, with the flag true only for images.
            // Otherwise the item's own content URI is used.
            if (item.isDownloaded()) {
                uri = GalleryUtils.getDownloadedFileUri(
                        mActivity.getActivity().getContentResolver(),
                        item.getDownloadedFilePath(),
                        (item.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE ? true : false));
            } else {
                uri = item.getContentUri();
            }

            Bundle data = null;
            // 360 images pass their item path and the device id, and videos pass size, downloaded
            // path and date taken. Any other item launches the viewer with a null bundle.
            if (item.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE && item.is360()) {
                data = new Bundle();
                data.putString("media-item-path", item.getPath().toString());
                data.putString("device-id", OscUtils.getDeviceId());
            } else if (item.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
                data = new Bundle();
                data.putLong("size", item.getSize());
                data.putString("path", item.getDownloadedFilePath());
                data.putLong("datetaken", item.getDateInMs());
            }

            MediaViewHelper.startViewer(mActivity.getActivity(), uri, item.is360(),
                    item instanceof LocalMediaItem, data);
        } else {
            // False is returned only for a null item; every non-null item starts the viewer.
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onReceive(String action) {
    }

    @Override
    protected void onHomeItemSelected(Intent intent) {
        super.onHomeItemSelected(intent);
    }

    @Override
    public boolean onItemSelected(MenuItem item) {
        int menuItem = item.getItemId();
        // Menu actions act on the model's item at offset 0. When it is null the selection is
        // reported as handled and nothing else happens.
        final MediaItem current = getModel().getMediaItem(0);
        boolean ret = false;

        if (current == null) {
            ret = true;
            return ret;
        }

        final int currentIndex = getModel().getCurrentIndex();
        if (menuItem == R.id.action_share) {
            final ArrayList<Uri> uriList = new ArrayList<Uri>();
            final String chooserTitle = mActivity.getResources().getString(R.string.sp_share_via_NORMAL);
            final String mimeType = current.getMimeType();
            // Local items share their content URI directly. Remote items must first be downloaded,
            // or a cannot-share toast is shown.
            if (current instanceof OscMediaItem) {
                if (!current.isDownloaded()) {
                    showToast(R.string.sp_cannot_share_NORMAL);
                    return true;
                }

                boolean image = (current.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE);
                String filePath = current.getDownloadedFilePath();

                final Activity activity = mActivity.getActivity();
                final Uri uri = GalleryUtils.getDownloadedFileUri(
                        mActivity.getActivity().getContentResolver(), filePath, image);
                // When the media store has no entry for an existing downloaded file, sharing waits
                // for the scan, and the chooser then opens from the callback with the scanned
                // URIs. This early return skips the share log written below.
                if (uri == null && new File(filePath).exists()) {
                    // the file is not in the media store yet, so scan it before sharing
                    final ArrayList<String> filesNotFound = new ArrayList<String>();
                    filesNotFound.add(filePath);
                    ScanningWaitDialog scannintWaitDialog =
                            new ScanningWaitDialog(activity, filesNotFound,
                                    new ScanningWaitDialog.OnScanFinishedListener() {
                                @Override
                                public void onScanFinished(ArrayList<Uri> result) {
                                    for (Uri uri : result) {
                                        uriList.add(uri);
                                    }
                                    ShareHelper.startShareChooser(uriList, mimeType, activity,
                                            chooserTitle);
                                }
                            });
                    scannintWaitDialog.show();
                    return true;
                }
                uriList.add(uri);
            } else {
                uriList.add(current.getContentUri());
            }
            ShareHelper.startShareChooser(uriList, mimeType, mActivity.getActivity(), chooserTitle);
            logMlt(current, MltHelper.EXTEND_MENU_SHARE);

            ret = true;
        } else if (menuItem == R.id.action_download) {
            // Download ends in one of three ways: a toast if a copy exists, the cannot-download
            // dialog for an unstitched item of unsupported size, or a download otherwise.
            if (current.isDownloaded()) {
                showToast(R.string.sp_already_downloaded_NORMAL);
            } else {
                if (current.isNotStitched() && !StitchingManagerWrapper.getStitchingManager().
                        isStitchingSupportedItem(current.getWidth(), current.getHeight(), 0)) {
                    mDownloadManager.showCannotDownloadDialog();
                } else {
                    mDownloadManager.setListener(new OscDownloadManager.DownloadCompleteListener() {
                        @Override
                        public void onComplete() {
                            // When the download completes, the phone icon appears, provided it has
                            // already been created.
                            if (mPhoneIcon != null) {
                                mPhoneIcon.show();
                            }
                        }

                        @Override
                        public void onRetry() {
                            // do nothing
                        }
                    });
                    mDownloadManager.download(current, false);
                    logMlt(current, MltHelper.EXTEND_MENU_DOWNLOAD);
                }
            }
            ret = true;
        } else if (menuItem == R.id.action_confirm_delete) {
            // MODE_OSC marks a remote item and MODE_LOCAL a local one. The type selects the dialog
            // message and is passed on to DeleteTask.
            int deleteItemType = DeleteTask.MODE_LOCAL;
            if (current instanceof OscMediaItem) {
                deleteItemType = DeleteTask.MODE_OSC;
            }
            // The TaskListener stores the task created on confirmation in mDeleteTask, so
            // cancelTaskIfRunning can reach it.
            showDeleteDialog(mActivity.getAndroidContext(), mMediaSet, current, currentIndex,
                    deleteItemType,
                    new DeleteTask.TaskListener() {
                        @Override
                        public void onCreateTask(DeleteTask task) {
                            mDeleteTask = task;
                        }
                    });
            logMlt(current, MltHelper.EXTEND_MENU_DELETE);
            ret = true;
        } else {
            // Any other menu id is left to ActivityState.
            ret = super.onItemSelected(item);
        }

        return ret;
    }

    protected void logMlt(MediaItem item, String menu) {
         Context context = mActivity.getAndroidContext();
         // The log feature follows the item's source: the camera device tab for OSC items, the my
         // device tab for everything else.
         if (item instanceof OscMediaItem) {
             MltHelper.log(context, MltHelper.FEATURE_CAMERADEVICETAB_DETAILVIEW_OVERFLOW_MENU,
                     menu);
         } else {
             MltHelper.log(context, MltHelper.FEATURE_MYDEVICETAB_DETAILVIEW_OVERFLOW_MENU, menu);
         }
    }

    protected void showToast(int resId) {
        final Context context = mActivity.getAndroidContext();
        Toast toast = sToast;
        // The first call creates the shared toast with an empty text from this page's context.
        // Later calls, from any page, only swap its text and show it again.
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            sToast = toast;
        }
        toast.setText(resId);
        toast.show();
    }

    @Override
    protected void changeHomeItemActionIfNeeded(String action, boolean actionBarChanged,
            ActionBar actionBar) {
        // The parameters are ignored; every call sets an up arrow with the white back indicator
        // and no home icon.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back_white_material);
    }

    @Override
    protected void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Static, so it needs no page instance; the caller supplies the set, the item, its index and
     * the delete mode. The OSC message comes from the custom configuration and the local one from
     * a string resource. The dialog is cancelable and its cancel button does nothing.
     */
    public static void showDeleteDialog(final Context context, final MediaSet mediaSet,
            final MediaItem mediaItem, final int index, final int type,
            final DeleteTask.TaskListener taskListener) {

        Spanned message = type == DeleteTask.MODE_OSC ?
                    ConfigFactory.getCustomConfiguration().getSpannedString(context, 11) :
                    Html.fromHtml(context.getString(R.string.single_delete_from_my_device));
        AlertDialog.Builder alertDialogBuilder = new SimpleAlertDialogBuilder(context);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A single delete still goes through DeleteTask's list interface: a
                        // one-item list plus a matching one-entry index list.
                        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                        items.add(mediaItem);
                        ArrayList<Integer> indexes = new ArrayList<Integer>();
                        indexes.add(index);

                        DeleteTask deleteTask = new DeleteTask(context, items, indexes,
                                mediaSet, type, new DeleteTask.DeleteListener() {
                            @Override
                            public void onCompleteDelete(ArrayList<DeleteTask.DeletedInfo> info) {
                                // Results are sorted by DeletedInfo's natural order and then
                                // applied from the last entry to the first. Each path and position
                                // is recorded only when the set is a FilterDeleteSet.
                                Collections.sort(info);
                                for (int i = info.size() -1; i >= 0; i--) {
                                    int idx = info.get(i).position;
                                    if (mediaSet instanceof FilterDeleteSet) {
                                        Path path = info.get(i).path;
                                        ((FilterDeleteSet) mediaSet).addDeletion(path, idx);
                                    }
                                }
                            }
                        }, false);
                        // The listener hears about the task before execute, so the caller holds it
                        // by the time it runs.
                        if (taskListener != null) {
                            taskListener.onCreateTask(deleteTask);
                        }
                        deleteTask.execute();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.sp_cancel_uppercase_SHORT,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
