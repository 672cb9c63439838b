/*
 * Shows the "/vrlocal/allfiles" media list in a RecyclerView and handles taps, a share selection
 * mode and the options menu, building on InternalFragment. A tap outside selection mode opens the
 * viewer in forced 360 mode. Choosing share stores the menu item and starts an action mode, whose
 * setup reads that item; it then enters share selection, and the OK button shares the chosen
 * items. The host activity passes in the bound sync service, and the initial-load check asks it
 * whether scanning is still running, so loading continues until items appear or scanning ends.
 */
package com.lge.gallery.vr.standalone.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lge.gallery.app.InternalFragment;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.rc.ui.common.SelectionManager;
import com.lge.gallery.rc.ui.ui2d.SelectingAnimationHelper;
import com.lge.gallery.rc.util.MediaViewHelper;
import com.lge.gallery.rc.util.ShareHelper;
import com.lge.gallery.ui.TalkBackHelper;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.vr.data.vrlocal.VrLocalMediaItem;
import com.lge.gallery.vr.intro.EulaActivity;
import com.lge.gallery.vr.service.BackgroundSyncService;
import com.lge.gallery.vr.standalone.R;

import java.util.ArrayList;

public class VrFragment extends InternalFragment {

    private static final String TAG = "VrFragment";
    private static final String LANG_KO = "ko";
    private static final String PRO_URL_KO = "http://kr.promo.example";
    private static final String PRO_URL_EN = "http://promo.example";
    /**
     * Read and written only in the synchronized setSyncService and isScanning; it stays null until
     * the host's connection delivers the service.
     */
    private BackgroundSyncService mService;

    @Override
    protected String getBasetSetStr() {
        return "/vrlocal/allfiles";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.phone, container, false);
        mLoadingLayout = rootView.findViewById(R.id.loading_layout);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Wires the content view to the RecyclerView and the shared selection manager; this
        // fragment receives its item touches and loading events.
        mContentView.initialize(recyclerView, mSelectionManager);
        mContentView.setOnItemTouchListener(this);
        mContentView.setLoadingListener(this);
        mNofilesLayout = rootView.findViewById(R.id.nofiles_layout);
        mNofilesText = (TextView) rootView.findViewById(R.id.nofiles_text);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        // Kept so that updateMenuItems can change group visibility later, when the item count
        // changes.
        mMenu = menu;
        updateMenuItems();
    }

    @Override
    public void onSingleTapUp(MediaItem item, View thumbnail_view, int index) {
        if (item != null) {
            // Outside selection mode a tap opens the viewer; inside it, the tap toggles the item's
            // selection.
            if (!mSelectionManager.isSelectionMode()) {
                // A video is opened only once its VR metadata is loaded
                if (item.getMediaType() != MediaItem.MEDIA_TYPE_VIDEO || item.isLoadedVRMetadata()) {
                    Uri uri;
                    boolean is360;
                    is360 = item.is360();
                    // VR local items open through their friend URI; all other items open through
                    // their content URI.
                    if (item instanceof VrLocalMediaItem) {
                        uri = ((VrLocalMediaItem) item).getFriendUri();
                    } else {
                        uri = item.getContentUri();
                    }

                    Bundle extras = new Bundle();

                    // Every item opens with force_360_mode set, whatever is360 reported.
                    extras.putBoolean("force_360_mode", true);
                    MediaViewHelper.startViewer(getActivity(), uri, is360, true,
                            extras);
                }
            } else if (mSelectionManager.selectItem(item, index)) {
                SelectingAnimationHelper.startToggleAnimation(true, thumbnail_view);
            } else {
                SelectingAnimationHelper.startToggleAnimation(false, thumbnail_view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while another gallery operation is in progress.
        if (v == null || GalleryUtils.isDoingOperation()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.ok_btn) {
            ArrayList<MediaItem> selectedItem = new ArrayList<MediaItem>();
            ArrayList<Integer> selectedPosition = new ArrayList<Integer>();
            // The selection is copied into new lists, so later changes to the selection do not
            // alter what gets shared.
            selectedItem.addAll(mSelectionManager.getSelectedItems());
            selectedPosition.addAll(mSelectionManager.getSelectedPositions());
            // Nothing happens without a selection, or without the menu item that started selection
            // mode.
            if (selectedItem.size() == 0 || mSelectedOptionMenu == null) {
                return;
            }

            int menuId = mSelectedOptionMenu.getItemId();
            if (menuId == R.id.action_share) {
                startWithGeneratedShareUri(selectedItem);
                finishSelectionMode();
            }
        } else if (id == R.id.cancel_btn) {
            finishSelectionMode();
        }
    }
    /**
     * Builds share URIs from VR local items only, skipping any other item type, and opens a share
     * chooser. With exactly one URI collected, the MIME type comes from the first item. With more,
     * the OR of the collected media types is mapped by ShareHelper, so an image plus a video gives
     * a combined type value. If there is no VR local item, no chooser is shown.
     */
    private void startWithGeneratedShareUri(ArrayList<MediaItem> items) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        int mediaType = 0;

        for (MediaItem item : items) {
            if (item instanceof VrLocalMediaItem) {
                uris.add(((VrLocalMediaItem) item).getFriendUri());
                mediaType |= item.getMediaType();
            }
        }

        if (uris.size() != 0) {
            ShareHelper.startShareChooser(uris, (uris.size() == 1 ? items.get(0).getMimeType() :
                            ShareHelper.getMimeTypeForShare(mediaType)), getActivity(),
                    getString(R.string.sp_share_via_NORMAL));
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false cancels the action mode; this happens when no option item was recorded
        // first.
        if (mSelectedOptionMenu == null) {
            return false;
        }
        int id = mSelectedOptionMenu.getItemId();

        if (id == R.id.action_share) {
            // For share, the command button starts disabled and the selected count starts at zero,
            // since nothing is selected yet.
            setCommandBarOnClickListener();
            mActionCancelButton.setText(getString(R.string.sp_cancel_uppercase_SHORT));
            mActionCommandButton.setText(mSelectedOptionMenu.getTitle().toString().toUpperCase());
            mActionCommandButton.setEnabled(false);
            mActionCommandBar.setVisibility(View.VISIBLE);
            View customView = LayoutInflater.from(getActivity()).inflate(R.layout.actionmode_delete,
                    null);
            mode.setCustomView(customView);
            TextView tv = (TextView) (getActivity().findViewById(R.id.action_share));
            int layoutwidth = tv.getWidth();
            ViewGroup vg = (ViewGroup) customView.getParent();
            // The custom view's parent gets a negative end padding equal to the share view's
            // width; for example, a view 120 px wide gives -120 at the end.
            vg.setPaddingRelative(0, 0, -layoutwidth, 0);
            mSelectedTextView = (TextView) customView.findViewById(R.id.textView_selected);
            String title = getActivity().getResources().getQuantityString(
                    R.plurals.number_of_items_selected, 0);
            mSelectedTextView.setText(String.format(title, 0));
            mSelectAllCheckbox = (CheckBox) customView.findViewById(R.id.checkBox);
            mSelectAllCheckbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checkbox state after the click decides the action: checked selects every
                    // item of mMediaSet, unchecked clears the selection.
                    if (mSelectAllCheckbox.isChecked()) {
                        mSelectionManager.selectAll(mMediaSet);
                    } else {
                        mSelectionManager.deSelectAll();
                    }
                }
            });
            // Rebinds every row so the list reflects the new mode.
            mContentView.getRecyclerAdapter().notifyDataSetChanged();
            mActionMode = mode;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Leaves selection mode only if it is still active, then clears the action state so the
        // next share starts fresh.
        if (mSelectionManager.isSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        }
        mActionMode = null;
        mSelectedOptionMenu = null;
        mActionCommandBar.setVisibility(View.GONE);
        mContentView.getRecyclerAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || GalleryUtils.isDoingOperation()) {
            return false;
        }
        int id = item.getItemId();
        if (id == R.id.action_share) {
            // Must be stored before startSupportActionMode, because onCreateActionMode reads it
            // and returns false when it is null.
            mSelectedOptionMenu = item;
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            mSelectionManager.startSelectionMode(SelectionManager.MODE_SHARE);

        } else if (id == R.id.action_friends) {
            try {
                // Any exception here, such as when no app can open the URL, is only logged.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
                        .parse(getPromotionUrl())));
            } catch (Exception e) {
                Log.w(TAG, "No web browser.");
            }
        } else if (id == R.id.action_terms) {
            // Opening the terms screen also finishes the host activity.
            Intent intent = new Intent(getActivity(), EulaActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        if (TalkBackHelper.isTalkBackEnabled(mContext)) {
            mContentView.setTalkBackFocus();
        }

        // Always returns false, even for items handled above.
        return false;
    }

    private String getPromotionUrl() {
        // Chosen by the current locale's language: "ko" in any letter case gives PRO_URL_KO, and
        // anything else, such as "en", gives PRO_URL_EN.
        String language = getResources().getConfiguration().locale.getLanguage();
        Log.d(TAG, "Cur lang = " + language);
        return LANG_KO.equalsIgnoreCase(language) ? PRO_URL_KO : PRO_URL_EN;
    }

    @Override
    protected ArrayList<CharSequence> getSupportedContextMenu() {
        // There is only one entry, so index 0 in onContextMenuClicked maps to details.
        ArrayList<CharSequence> list = new ArrayList<CharSequence>();
        list.add(getString(R.string.details));
        return list;
    }

    @Override
    protected void onContextMenuClicked(MediaItem item, int position, int menuIndex) {
        if (menuIndex == 0) {
            handleDetils(position);
        }
    }

    @Override
    protected Spanned getNofilesMessage() {
        // The string resource is parsed as HTML, so its markup becomes styled text.
        return Html.fromHtml(getActivity().getString(R.string.sp_no_360_files_des_normal));
    }

    @Override
    protected void updateMenuItems() {
        // Skipped until the menu exists, and while this fragment's menu is hidden.
        if (mMenu == null || !isMenuVisible()) {
            return;
        }
        int count = mContentView.getRecyclerAdapter().getItemCount();
        // The file menu group is shown only when the adapter has at least one item; with 0 items
        // it is hidden.
        if (count > 0) {
            mMenu.setGroupVisible(R.id.thumbnail_menu_group_file, true);
        } else {
            mMenu.setGroupVisible(R.id.thumbnail_menu_group_file, false);
        }
    }

    /**
     * Called by the host activity when the service connects, and with null when it disconnects; it
     * shares its lock with isScanning.
     */
    public synchronized void setSyncService(BackgroundSyncService service) {
        mService = service;
    }

    private synchronized boolean isScanning() {
        // A missing service counts as scanning, so until the connection arrives the list is
        // treated as still loading.
        return (mService == null || mService.isScanning());
    }

    @Override
    protected boolean isInitialLoaded() {
        // Loaded once items are shown or scanning has finished.
        // Otherwise, keep showing the loading popup until scanning is complete.
        if (mContentView.getRecyclerAdapter().getItemCount() > 0 || !isScanning()) {
            // Example: 3 items gives true at once; 0 items with no service bound gives false; 0
            // items with a service that has finished scanning gives true.
            return true;
        }
        return false;
    }

}
