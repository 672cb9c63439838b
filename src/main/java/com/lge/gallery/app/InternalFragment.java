/*
 * The phone tab: a grid of the downloaded album, whose path is built from the bucket of that
 * folder under external storage and wrapped in a delete filter. onCreate builds the
 * ListContentView and the SelectionManager before any view exists. A tap either toggles selection
 * or opens the item's viewer. The ok and cancel buttons run the chosen share or delete action on a
 * copy of the selection. The file menu group is shown only while the grid has items, and it is
 * rechecked whenever the layout updates.
 */
package com.lge.gallery.app;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.rc.R;
import com.lge.gallery.rc.ui.common.SelectionManager;
import com.lge.gallery.rc.ui.ui2d.DeleteTask;
import com.lge.gallery.rc.ui.ui2d.SelectingAnimationHelper;
import com.lge.gallery.rc.util.MediaViewHelper;
import com.lge.gallery.rc.util.MltHelper;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.StorageAlbumUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The phone tab: the files downloaded from the camera (the album DCIM/AccessoryCamera/<album>).
 * A tap opens a file in its viewer; the menu shares or deletes a selection.
 */
public class InternalFragment extends AbstractListFragment {

    private static final String TAG = "InternalFragment";
    private static final int COLUMN_COUNT_PORT = 3;
    private static final int COLUMN_COUNT_LAND = 5;

    protected Menu mMenu;

    /** The path of the shown album in the data manager. */
    protected String getBasetSetStr() {
        // The folder path is external storage plus STORAGE_ALBUM_PATH. Its bucket id picks the
        // album in /local/all.
        String albumPath = Environment.getExternalStorageDirectory() + File.separator
                + StorageAlbumUtils.STORAGE_ALBUM_PATH;
        // The local album is wrapped in /filter/delete/{...}, so that set serves the grid.
        return "/filter/delete/{/local/all/" + GalleryUtils.getBucketId(albumPath) + "}";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is created in onCreate, before onCreateView, so mMediaSet is available
        // as soon as the fragment exists.
        mContentView = new ListContentView(getActivity(), getBasetSetStr(),
                getInitialColumnCount());
        mMediaSet = mContentView.getMediaSet();
        mSelectionManager = new SelectionManager(getActivity(), this, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mLoadingLayout = rootView.findViewById(R.id.loading_layout);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_phone, menu);
        // The menu is kept so that updateMenuItems can toggle the file group later, when the item
        // count changes.
        mMenu = menu;
        updateMenuItems();
    }

    @Override
    public void onSingleTapUp(MediaItem item, View itemView, int position) {
        // A null item (for example a position not loaded yet) is ignored.
        if (item == null) return;
        // In selection mode a tap only toggles the item and animates the cell. It never opens the
        // viewer.
        if (mSelectionManager.isSelectionMode()) {
            boolean selected = mSelectionManager.selectItem(item, position);
            SelectingAnimationHelper.startToggleAnimation(selected, itemView);
            return;
        }
        Bundle extras = new Bundle();
        // The grid position goes to the viewer as "index-hint", the same key Gallery reads to
        // start PhotoPage on that item.
        extras.putInt("index-hint", position);
        MediaViewHelper.startViewer(getActivity(), item.getContentUri(), item.is360(), true,
                extras, 1, null);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while another operation is running.
        if (v == null || GalleryUtils.isDoingOperation()) return;
        int id = v.getId();
        if (id == R.id.ok_btn) {
            // The selection is copied, so delete or share works on a fixed list even if the
            // selection changes while it runs.
            ArrayList<MediaItem> items = new ArrayList<MediaItem>(
                    mSelectionManager.getSelectedItems());
            ArrayList<Integer> positions = new ArrayList<Integer>(
                    mSelectionManager.getSelectedPositions());
            // Nothing happens with an empty selection or when no menu action was picked before
            // selection mode.
            if (items.isEmpty() || mSelectedOptionMenu == null) return;
            if (mSelectedOptionMenu.getItemId() == R.id.action_delete) {
                onDeleteOptionSelected(items, positions);
            } else if (mSelectedOptionMenu.getItemId() == R.id.action_share) {
                showShareChooser(items, false);
            }
        } else if (id == R.id.cancel_btn) {
            finishSelectionMode();
        }
    }

    @Override
    void onDeleteOptionSelected(ArrayList<MediaItem> items, ArrayList<Integer> positions) {
        // MODE_LOCAL: files of the phone.
        showDeleteAlertDialog(items, positions, DeleteTask.MODE_LOCAL);
    }

    @Override
    void onDeleteOptionSelected(MediaItem item, int position) {
        // A single item is deleted through PhotoPage's dialog in local mode. The task it creates
        // is stored in mDeleteTask.
        PhotoPage.showDeleteDialog(getContext(), mMediaSet, item, position, DeleteTask.MODE_LOCAL,
                new DeleteTask.TaskListener() {
                    @Override
                    public void onCreateTask(DeleteTask task) {
                        mDeleteTask = task;
                    }
                });
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        // After the base layout update, the file actions are rechecked against the new item count.
        updateMenuItems();
    }

    /** The file actions are shown only while the album has files. */
    protected void updateMenuItems() {
        // The menu may not exist yet (onCreateOptionsMenu has not run) or may be hidden; in both
        // cases this step is skipped.
        if (mMenu == null || !isMenuVisible()) return;
        boolean hasFiles = mContentView.getRecyclerAdapter().getItemCount() > 0;
        mMenu.setGroupVisible(R.id.thumbnail_menu_group_file, hasFiles);
    }

    @Override
    protected int getColumnCount(boolean isPortrait) {
        // For example, 3 columns in portrait and 5 in landscape.
        return isPortrait ? COLUMN_COUNT_PORT : COLUMN_COUNT_LAND;
    }

    @Override
    protected String getMltFeatureName(boolean isContextMenu) {
        return isContextMenu ? MltHelper.FEATURE_MYDEVICETAB_THUMBNAILVIEW_CONTEXT_MENU
                : MltHelper.FEATURE_MYDEVICETAB_THUMBNAILVIEW_OVERFLOW_MENU;
    }

    @Override
    protected String getMltFeatureName() {
        return MltHelper.FEATURE_MYDEVICETAB_THUMBNAILVIEW;
    }
}
