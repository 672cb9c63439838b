/*
 * Shows the media stored on a connected spherical camera as a thumbnail grid and lets the user
 * view, download, delete or share those items. A DeviceStateLoader reports connection, state and
 * storage events through the DeviceStateListener callbacks, but only while the fragment is between
 * onResume and onPause. Each event marks the media set's base set as changed and, for most events,
 * posts MSG_UPDATE_LAYOUT; the resulting updateLayout then sets the reconnect button, selection
 * mode and menu groups from the connection state. mDeviceStorageCount is written by
 * onDeviceStorageChanged and read by getNofilesMessage to choose the empty-list text. Taps go
 * through onSingleTapUp to the viewer, the download manager or selectWithMode, and the OK button
 * in onClick applies the chosen menu action to the current selection.
 */
package com.lge.gallery.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lge.gallery.custom.ConfigFactory;
import com.lge.gallery.custom.StitchingManagerWrapper;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.osc.connection.listener.DeviceStateListener;
import com.lge.gallery.data.osc.connection.task.DeviceStateLoader;
import com.lge.gallery.rc.R;
import com.lge.gallery.rc.ui.common.SelectionManager;
import com.lge.gallery.rc.ui.ui2d.ConnectionWaitDialog;
import com.lge.gallery.rc.ui.ui2d.DeleteTask;
import com.lge.gallery.rc.ui.ui2d.LabelUpdateListener;
import com.lge.gallery.rc.ui.ui2d.OscDownloadManager;
import com.lge.gallery.rc.ui.ui2d.SelectingAnimationHelper;
import com.lge.gallery.rc.ui.ui2d.SimpleAlertDialogBuilder;
import com.lge.gallery.rc.util.MediaViewHelper;
import com.lge.gallery.rc.util.MltHelper;
import com.lge.gallery.util.ConnectionHelper;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.OscUtils;

import java.util.ArrayList;

public class DeviceFragment extends AbstractListFragment implements
        DeviceStateListener, MediaViewHelper.MediaViewListener {
    /**
     * Built once when the class loads, so it holds whatever OscUtils.getDeviceId returned at that
     * moment; onCreate wraps it in a delete filter path for the list.
     */
    private static final String OSC_TOP = "/osc/all/" + OscUtils.getDeviceId();
    private static final int COLUMN_COUNT_PORT = 3;
    private static final int COLUMN_COUNT_LAND = 5;
    /**
     * Sentinel meaning no storage report has arrived yet. A real report never has length -1, so
     * the first report always passes the equality check in onDeviceStorageChanged.
     */
    private static final int COUNT_UNKNOWN = -1;

    /**
     * True only between onResume and onPause; updateLayout uses it to choose VISIBLE or INVISIBLE
     * for the reconnect button.
     */
    private boolean mIsActive;
    protected Menu mMenu;
    protected Button mReconnectButton;
    private LabelUpdateListener mLabelUpdateListener;
    private DeviceStateLoader mDeviceStateLoader;
    /**
     * Starts unknown and afterwards holds the number of storages in the most recent report.
     */
    private int mDeviceStorageCount = COUNT_UNKNOWN;

    @Override
    protected String getMltFeatureName() {
        return MltHelper.FEATURE_CAMERADEVICETAB_THUMBNAILVIEW;
    }

    @Override
    protected String getMltFeatureName(boolean isContextMenu) {
        return isContextMenu ? MltHelper.FEATURE_CAMERADEVICETAB_THUMBNAILVIEW_CONTEXT_MENU :
                MltHelper.FEATURE_CAMERADEVICETAB_THUMBNAILVIEW_OVERFLOW_MENU;
    }

    @Override
    public void onDeviceConnected(String deviceName, String deviceId) {
        // mMediaSet is only assigned in onCreate, so the null check covers callbacks that arrive
        // before it.
        if (mMediaSet != null) {
            mMediaSet.getBaseSet().notifyContentChanged();
        }
        // The refresh is posted through mMainHandler instead of calling updateLayout from inside
        // the callback.
        mMainHandler.sendEmptyMessage(MSG_UPDATE_LAYOUT);
        notifyTabTitleUpdate(deviceName);
    }

    @Override
    public void onDeviceDisconnected() {
        if (mMediaSet != null) {
            mMediaSet.getBaseSet().notifyContentChanged();
        }
        mMainHandler.sendEmptyMessage(MSG_UPDATE_LAYOUT);
    }

    /**
     * A state change only invalidates the content and does not post a layout refresh.
     */
    @Override
    public void onDeviceStateChanged(String stateId) {
        if (mMediaSet != null) {
            mMediaSet.getBaseSet().notifyContentChanged();
        }
    }

    @Override
    public void onDeviceStorageChanged(String[] supportedStorage) {
        // Repeated reports with the same count do nothing. For example, a second report of 2
        // storages after a first report of 2 returns here.
        if (supportedStorage == null || supportedStorage.length == mDeviceStorageCount) {
            return;
        }

        final Activity activity = getActivity();
        // The toast is shown only when a count was already known and the storage list has become
        // empty, such as going from 1 to 0. An empty first report, going from -1 to 0, shows no
        // toast; getNofilesMessage shows its zero-storage text instead.
        if (mDeviceStorageCount != COUNT_UNKNOWN && supportedStorage.length == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Configuration string id 5 supplies the toast text; the value is passed as it
                    // stands.
                    int id = 5;
                    Toast.makeText(activity,
                            ConfigFactory.getCustomConfiguration().getSpannedString(activity, id),
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        // Store the new count before posting MSG_UPDATE_LAYOUT, so that getNofilesMessage picks the
        // right text when the layout refreshes.
        mDeviceStorageCount = supportedStorage.length;
        mMainHandler.sendEmptyMessage(MSG_UPDATE_LAYOUT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The media set is taken from the content view, so the list and this fragment's change
        // notifications use the same set.
        mContentView = new ListContentView(getActivity(), "/filter/delete/{" + OSC_TOP + "}",
                getInitialColumnCount());
        mMediaSet = mContentView.getMediaSet();
        mSelectionManager = new SelectionManager(getActivity(), this, false);

        mDownloadManager = new OscDownloadManager(getActivity());
        // onComplete does nothing. onRetry connects only when no camera is connected, and hides
        // the reconnect button only if connect returns true and the button exists, because the
        // button is not created until onCreateView.
        mDownloadManager.setListener(new OscDownloadManager.DownloadCompleteListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onRetry() {
                if (!isConnectedToSphericalCamera()) {
                    if (ConnectionHelper.connect(DeviceFragment.this) && mReconnectButton != null) {
                        mReconnectButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Created here but not listening yet; onResume attaches the listener and resumes it.
        mDeviceStateLoader = new DeviceStateLoader(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The loading layout is assigned for the superclass to show and hide.
        mLoadingLayout = rootView.findViewById(R.id.loading_layout);

        mReconnectButton = (Button) rootView.findViewById(R.id.reconnect_button);
        if (mReconnectButton != null) {
            mReconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConnectionHelper.connect(DeviceFragment.this)) {
                        mReconnectButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        // A connection is attempted automatically only on first creation (savedInstanceState is
        // null). When the fragment is recreated, the user reconnects with the button.
        if (!isConnectedToSphericalCamera()) {
            boolean initialLaunch = savedInstanceState == null;
            if (initialLaunch && ConnectionHelper.connect(this) && mReconnectButton != null) {
                mReconnectButton.setVisibility(View.INVISIBLE);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The connection request's result is handled here. All other codes go to the superclass.
        if (requestCode == ConnectionHelper.REQUEST_CONNECT_BY_BUILTIN_GALLERY) {
            // On success, pending downloads are retried with a connection check that asks the
            // state loader whether the device is connected. On failure, the static retry dialog is
            // shown.
            final ConnectionHelper.OnConnectionListener listener =
                    new ConnectionHelper.OnConnectionListener() {
                @Override
                public void onConnectionSuccess() {
                    if (mDownloadManager != null) {
                        mDownloadManager.retryToDownload (new ConnectionWaitDialog.Connection() {
                            @Override
                            public boolean isConnected() {
                                return mDeviceStateLoader.isDeviceConnected();
                            }
                        });
                    }
                }
                @Override
                public void onConnectionFailed() {
                    showErrorMessage(DeviceFragment.this);
                }
                @Override
                public void onConnectionCancelled() {
                    // do nothing for cancel case
                }
            };
            ConnectionHelper.onConnectionResult(requestCode, resultCode, data, listener);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The menu is kept so that later layout updates can show or hide its groups. updateMenuItems
     * runs after inflating because the groups only exist from that point.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_device, menu);
        mMenu = menu;
        updateMenuItems();
    }

    @Override
    public void onSingleTapUp(MediaItem item, View view, int position) {
        // A null item is ignored.
        if (item == null) {
            return;
        }

        Bundle extras = new Bundle();
        if (item.isDownloaded()) {
            if (mSelectionManager.isSelectionMode()) {
                selectWithMode(true, item, view, position);
            } else {
                int type = -1;
                boolean isSphereMedia = item.is360();
                Uri uri = item.getContentUri();
                // An image opens with viewer type 1 and an index hint, and is never treated as
                // spherical. Other downloaded items open from their downloaded file instead of the
                // device URI.
                if (item.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
                    type = 1;
                    isSphereMedia = false;
                    extras.putInt("index-hint", position);
                } else {
                    ContentResolver resolver = getActivity().getContentResolver();
                    String downloadedPath = item.getDownloadedFilePath();
                    uri = GalleryUtils.getDownloadedFileUri(resolver, downloadedPath, false);
                }
                MediaViewHelper.startViewer(getActivity(), uri, isSphereMedia, false, extras,
                        type, null);
            }
        } else {
            // Items that are not downloaded open from the camera's content URI, or are downloaded
            // first when unstitched.
            if (mSelectionManager.isSelectionMode()) {
                selectWithMode(false, item, view, position);
            } else {
                // An unstitched item whose width and height the stitching manager does not support
                // cannot be downloaded, so only a dialog is shown.
                if (item.isNotStitched() && !StitchingManagerWrapper.getStitchingManager()
                        .isStitchingSupportedItem(item.getWidth(), item.getHeight(), 0)) {
                    mDownloadManager.showCannotDownloadDialog();
                } else {
                    int type = -1;
                    boolean isSphereMedia = item.is360();

                    if (item.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
                        type = 1;
                        isSphereMedia = false;
                        extras.putInt("index-hint", position);
                    } else {
                        // Non-image items carry the path they would be downloaded to, their date
                        // in milliseconds and their downloaded size.
                        extras.putString("path", item.getDownloadedFilePath());
                        extras.putLong("datetaken", item.getDateInMs());
                        extras.putLong("size", item.getDownloadedSize());
                    }

                    // Unstitched items are downloaded rather than opened directly.
                    if (item.isNotStitched()) {
                        mDownloadManager.download(item, true);
                    } else {
                        // Every non-sphere item gets viewer type 2, including images, which were
                        // just forced to non-sphere. For example, an image goes type 1 then 2,
                        // while a 360 video stays -1. This fragment is passed as the
                        // MediaViewListener here, unlike the downloaded path, which passes null.
                        if (!isSphereMedia) {
                            type = 2;
                        }
                        MediaViewHelper.startViewer(getActivity(), item.getContentUri(), isSphereMedia,
                                false, extras, type, this);
                    }
                }
            }
        }
    }

    @Override
    public void onStartActivity(final int type) {
        // Only viewer type 2 turns auto-disconnect off; other types leave that setting unchanged.
        if (type == 2) {
            ConnectionHelper.setAutoDisconnect(getContext(), false);
        }
    }

    private void selectWithMode(boolean isDownloaded, MediaItem item, View v, int position) {
        if (isDownloaded) {
            // In download mode a downloaded item cannot be selected, so a toast says it is
            // already downloaded. Every other mode toggles it.
            switch (mSelectionManager.getSelectionMode()) {
                case SelectionManager.MODE_DOWNLOAD:
                    Toast.makeText(getActivity(), R.string.sp_already_downloaded_NORMAL, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    boolean isSelect = mSelectionManager.selectItem(item, position);
                    SelectingAnimationHelper.startToggleAnimation(isSelect, v);
                    break;
            }
        } else {
            // For items not yet downloaded, share mode refuses with a toast, delete mode toggles,
            // and download mode checks the item first.
            switch (mSelectionManager.getSelectionMode()) {
                case SelectionManager.MODE_SHARE:
                    Toast.makeText(getActivity(), R.string.sp_cannot_share_NORMAL, Toast.LENGTH_SHORT).show();
                    break;
                case SelectionManager.MODE_DELETE:
                    boolean isSelect = mSelectionManager.selectItem(item, position);
                    SelectingAnimationHelper.startToggleAnimation(isSelect, v);
                    break;
                // The refusal applies only to unselected positions. An unsupported unstitched item
                // that is already selected falls through to selectItem, so it can still be
                // deselected.
                case SelectionManager.MODE_DOWNLOAD:
                    if (item.isNotStitched() && !StitchingManagerWrapper.getStitchingManager()
                            .isStitchingSupportedItem(item.getWidth(), item.getHeight(), 0)
                            && !mSelectionManager.isSelectedPosition(position)) {
                        mDownloadManager.showCannotDownloadDialog();
                        break;
                    }
                    // isSelect was declared in the MODE_DELETE case; Java switch cases share one
                    // scope, so it is reused here.
                    isSelect = mSelectionManager.selectItem(item, position);
                    SelectingAnimationHelper.startToggleAnimation(isSelect, v);
                    break;
            }
        }
    }

    @Override
    protected int getColumnCount(boolean isPortrait) {
        // Three columns in portrait and five in landscape.
        return (isPortrait ? COLUMN_COUNT_PORT : COLUMN_COUNT_LAND);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while GalleryUtils reports an operation in progress.
        if (v == null || GalleryUtils.isDoingOperation()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.ok_btn) {
            // The selected items and positions are copied into new lists, and the action works on
            // those lists.
            ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
            ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
            selectedItems.addAll(mSelectionManager.getSelectedItems());
            selectedPositions.addAll(mSelectionManager.getSelectedPositions());
            int count = selectedItems.size();
            // Nothing happens with an empty selection or when no option menu was chosen.
            if (count != 0 && mSelectedOptionMenu != null) {
                if (mSelectedOptionMenu.getItemId() == R.id.action_download) {
                    // Selection mode ends only once the download manager reports that the download
                    // started. Delete and share leave it to their own flows.
                    mDownloadManager.download(selectedItems, new OscDownloadManager.DownloadStartListener() {
                        @Override
                        public void onDownloadStart() {
                            finishSelectionMode();
                        }
                    }, true);
                } else if (mSelectedOptionMenu.getItemId() == R.id.action_delete) {
                    onDeleteOptionSelected(selectedItems, selectedPositions);
                } else if (mSelectedOptionMenu.getItemId() == R.id.action_share) {
                    showShareChooser(selectedItems, true);
                }
            }
        } else if (id == R.id.cancel_btn) {
            finishSelectionMode();
        }
    }

    @Override
    void onDeleteOptionSelected(ArrayList<MediaItem> selectedItems, ArrayList<Integer> selectedPositions) {
        // Deletion on the camera uses MODE_OSC, the same as the single-item path below.
        showDeleteAlertDialog(selectedItems, selectedPositions, DeleteTask.MODE_OSC);
    }

    @Override
    void onDeleteOptionSelected(MediaItem currentPhoto, int currentPosition) {
        // A single item is deleted through PhotoPage's dialog, and the created task is kept in
        // mDeleteTask.
        PhotoPage.showDeleteDialog(getContext(), mMediaSet,
                currentPhoto, currentPosition, DeleteTask.MODE_OSC,
                new DeleteTask.TaskListener() {
                    @Override
                    public void onCreateTask(DeleteTask task) {
                        mDeleteTask = task;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;

        mDownloadManager.onResume();

        // The content is refreshed on every resume, because events are not received while paused.
        if (mMediaSet != null) {
            mMediaSet.getBaseSet().notifyContentChanged();
        }
        mMainHandler.sendEmptyMessage(MSG_UPDATE_LAYOUT);

        // The listener is attached before resume so that events triggered by resuming reach this
        // fragment.
        mDeviceStateLoader.setDeviceStateListener(this);
        mDeviceStateLoader.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDownloadManager.onPause();

        // The loader is paused before the listener is cleared. mIsActive is cleared last, so a
        // refresh after this point shows the reconnect button as INVISIBLE.
        mDeviceStateLoader.pause();
        mDeviceStateLoader.setDeviceStateListener(null);

        mIsActive = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The download manager is released only here, after it was paused in onPause.
        mDownloadManager.release();
    }

    /**
     * The listener receives the device name on each connect through notifyTabTitleUpdate. Null is
     * allowed and turns that notification off.
     */
    public void setLabelUpdateListener(LabelUpdateListener listener) {
        mLabelUpdateListener = listener;
    }

    private void notifyTabTitleUpdate(String deviceName) {
        if (mLabelUpdateListener != null) {
            mLabelUpdateListener.onTabTitleUpdate(deviceName);
        }
    }

    @Override
    protected Spanned getNofilesMessage() {
        // When disconnected, the text comes from configuration id 3, whatever the storage count.
        if (!isConnectedToSphericalCamera()) {
            int id = 3;
            return ConfigFactory.getCustomConfiguration().getSpannedString(getActivity(), id);
        }

        // Connected with storage present, or with the count still unknown (-1), uses the
        // superclass text. Exactly 0 storages uses configuration id 4.
        if (mDeviceStorageCount > 0) {
            return super.getNofilesMessage();
        } else if (mDeviceStorageCount == 0) {
            int id = 4;
            return ConfigFactory.getCustomConfiguration().getSpannedString(getActivity(), id);
        }

        return super.getNofilesMessage();
    }

    @Override
    protected boolean hasValidItem() {
        // When no camera is connected there are no valid items, even if the media set still holds
        // some.
        return super.hasValidItem() && isConnectedToSphericalCamera();
    }

    @Override
    protected void updateLayout() {
        // GONE when connected, so the button takes no space. When disconnected, any selection mode
        // is ended before the button is shown.
        if (isConnectedToSphericalCamera()) {
            if (mReconnectButton != null) {
                mReconnectButton.setVisibility(View.GONE);
            }
        } else {
            finishSelectionMode();

            if (mReconnectButton != null) {
                int visibility = mIsActive ? View.VISIBLE : View.INVISIBLE;
                mReconnectButton.setVisibility(visibility);
            }
        }

        // The superclass layout runs after the button and selection changes, and the menu groups
        // are updated last.
        super.updateLayout();
        updateMenuItems();
    }

    private void updateMenuItems() {
        // Nothing is changed before the menu is created or while the menu is hidden.
        if (mMenu != null && isMenuVisible()) {
            if (isConnectedToSphericalCamera()) {
                mMenu.setGroupVisible(R.id.thumbnail_menu_group_all, true);
                // The file group is shown only when the adapter has at least one item, for example
                // hidden at 0 items and shown at 1. The all-items group depends only on the
                // connection.
                int itemCount = mContentView.getRecyclerAdapter().getItemCount();
                if (itemCount > 0) {
                    mMenu.setGroupVisible(R.id.thumbnail_menu_group_file, true);
                } else {
                    mMenu.setGroupVisible(R.id.thumbnail_menu_group_file, false);
                }
            } else {
                mMenu.setGroupVisible(R.id.thumbnail_menu_group_all, false);
                mMenu.setGroupVisible(R.id.thumbnail_menu_group_file, false);
            }
        }
    }

    /**
     * Static so that any Fragment can show it. The dialog cannot be cancelled by a back press or
     * outside touch. Retry connects only if no spherical camera is connected at that moment, and
     * Cancel has no listener, so it only dismisses the dialog.
     */
    public static void showErrorMessage(final Fragment fragment) {
        final Context context = fragment.getContext();
        AlertDialog.Builder builder = new SimpleAlertDialogBuilder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.connection_unavailable_title);
        builder.setMessage(getErrorDescription(context));
        builder.setPositiveButton(R.string.sp_retry_NORMAL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!ConnectionHelper.isConnectedToSphericalCamera(context)) {
                    ConnectionHelper.connect(fragment);
                }
            }
         });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressLint("StringFormatInvalid")
    private static Spanned getErrorDescription(Context context) {
        // The camera name comes from configuration string id 2 and fills both format arguments of
        // the description; Html.fromHtml then turns the markup in the formatted string into a
        // Spanned.
        String cameraName = ConfigFactory.getCustomConfiguration().getString(context, 2);
        return Html.fromHtml(context.getString(R.string.connection_failed_description,
                cameraName, cameraName));
    }
}
