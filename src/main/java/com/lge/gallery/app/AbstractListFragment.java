/*
 * Shows a grid of media items and adds four things on top of it: a loading indicator, a
 * placeholder for when nothing is listed, a selection action mode for delete, share and download,
 * and a per-item context dialog with a details panel. The content view reports loading progress
 * through the LoadingListener callbacks. Those callbacks post messages to mMainHandler, which
 * delays the loading screen, hides it after the first load and refreshes the placeholder. Picking
 * an option item stores it, starts the support action mode and then selection mode, and ending the
 * action mode undoes the command bar and tab changes. Subclasses supply column counts, MLT feature
 * names and delete handling, and must assign mContentView and mSelectionManager before
 * onCreateView runs.
 */
package com.lge.gallery.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.gallery.common.LoadingListener;
import com.lge.gallery.common.Lockable;
import com.lge.gallery.custom.ConfigFactory;
import com.lge.gallery.data.core.FilterDeleteSet;
import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.rc.R;
import com.lge.gallery.rc.ui.common.SelectionManager;
import com.lge.gallery.rc.ui.ui2d.ContextMenuRecyclerView;
import com.lge.gallery.rc.ui.ui2d.DeleteTask;
import com.lge.gallery.rc.ui.ui2d.OscDownloadManager;
import com.lge.gallery.rc.ui.ui2d.RecyclerItemTouchListener;
import com.lge.gallery.rc.ui.ui2d.SimpleAlertDialogBuilder;
import com.lge.gallery.rc.util.MltHelper;
import com.lge.gallery.rc.util.ShareHelper;
import com.lge.gallery.ui.DetailsFactory;
import com.lge.gallery.ui.DetailsHelper;
import com.lge.gallery.ui.RecycleItemAdapter;
import com.lge.gallery.ui.TalkBackHelper;
import com.lge.gallery.util.ConnectionHelper;
import com.lge.gallery.util.GalleryUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base fragment that is its own item-touch, selection, action-mode, click and loading listener, so
 * all of those callbacks share the fields below.
 */
public abstract class AbstractListFragment
        extends Fragment
        implements RecyclerItemTouchListener,
        SelectionManager.SelectionListener,
        ActionMode.Callback,
        View.OnClickListener,
        LoadingListener {
    private static final String TAG = "AbstractListFragment";

    /**
     * Message codes for mMainHandler. MSG_LOADING_SHOW is only posted with a delay from
     * MSG_LOAD_START, so the loading screen appears only when the first load is slow.
     */
    protected static final int MSG_LOAD_START = 1;
    protected static final int MSG_LOAD_FINISH = 2;
    protected static final int MSG_UPDATE_LAYOUT = 3;
    protected static final int MSG_LOAD_INITIAL = 4;
    protected static final int MSG_LOADING_SHOW = 5;
    /**
     * Lockable whose lock and unlock do nothing, shared by every instance.
     */
    protected static final Lockable LOCK_STUB = new Lock();
    /**
     * Delay in milliseconds before the loading screen shows. If MSG_LOAD_START is handled at t=0
     * and MSG_LOAD_INITIAL at t=120, hideLoadingScreen removes the MSG_LOADING_SHOW queued for
     * t=200, so the screen never appears.
     */
    protected static final int LOADING_SHOW_DELAY = 200;

    /**
     * Placeholder shown when the adapter is empty; null until onCreateView finds it, and
     * updateLayout does nothing while it is null.
     */
    protected View mNofilesLayout;
    /**
     * Not assigned in this class; after the initial load hides it, it is set to null so later load
     * cycles never schedule or show it again.
     */
    protected View mLoadingLayout;
    protected TextView mNofilesText;
    protected MediaSet mMediaSet;

    /**
     * Every lifecycle method below dereferences this without a null check, so a subclass must
     * assign it before onCreateView.
     */
    protected ListContentView mContentView;
    /**
     * Passed to the content view in onCreateView; selection changes come back through the
     * SelectionListener methods.
     */
    protected SelectionManager mSelectionManager;
    /**
     * True while the details panel is shown; handleDetils toggles on it and onDestroy hides the
     * panel if it is set.
     */
    private boolean mShowDetails;
    private DetailsHelper mDetailsHelper;
    /**
     * Set only by MSG_LOAD_INITIAL on the handler thread and never reset here; it gates the
     * placeholder text and hiding the loading screen.
     */
    protected boolean mInitialLoaded;
    /**
     * Created in onCreate; the loading callbacks only post to it, so all view changes they cause
     * run in handleMessage.
     */
    protected Handler mMainHandler;
    protected CheckBox mSelectAllCheckbox;
    protected TextView mSelectedTextView;
    /**
     * Non-null while an action mode is active; cleared in onDestroyActionMode.
     */
    protected ActionMode mActionMode;
    /**
     * The command bar and its two buttons belong to the activity layout, so onActivityCreated
     * looks them up.
     */
    protected LinearLayout mActionCommandBar;
    protected Button mActionCommandButton;
    protected Button mActionCancelButton;
    /**
     * The option item that started the action mode; onCreateActionMode reads its id to decide
     * whether to build the bar and its title for the command button.
     */
    protected MenuItem mSelectedOptionMenu;
    /**
     * Application context from onCreate, used for TalkBack checks.
     */
    protected Context mContext;
    /**
     * The most recent delete task; cancelTaskIfRunning cancels it only while its status is
     * RUNNING.
     */
    protected DeleteTask mDeleteTask;
    protected OscDownloadManager mDownloadManager;
    /**
     * The last per-item dialog, kept so updateLayout can dismiss it once the list becomes empty.
     */
    private AlertDialog mContextMenuDialog;

    @Override
    public void onLoadingStarted() {
        // The hasMessages check collapses repeated callbacks, so three starts reported before the
        // handler runs queue only one MSG_LOAD_START.
        if (!mMainHandler.hasMessages(MSG_LOAD_START)) {
            mMainHandler.sendEmptyMessage(MSG_LOAD_START);
        }
    }

    @Override
    public void onLoadingFinished() {
        // Same collapsing as onLoadingStarted, for the finish message.
        if (!mMainHandler.hasMessages(MSG_LOAD_FINISH)) {
            mMainHandler.sendEmptyMessage(MSG_LOAD_FINISH);
        }
    }

    @Override
    public void onLoadingInitially() {
        // Same collapsing, for the first completed load.
        if (!mMainHandler.hasMessages(MSG_LOAD_INITIAL)) {
            mMainHandler.sendEmptyMessage(MSG_LOAD_INITIAL);
        }
    }

    /**
     * Subclasses may override this; the string resource is parsed as HTML, so markup in it is
     * rendered.
     */
    protected Spanned getNofilesMessage() {
        return Html.fromHtml(getActivity().getString(R.string.sp_no_files_SHORT));
    }

    /**
     * Any item in the adapter counts; used to choose between the grid and the placeholder.
     */
    protected boolean hasValidItem() {
        int count = mContentView.getRecyclerAdapter().getItemCount();
        return (count > 0);
    }

    /**
     * Run on the handler thread after loads and on MSG_UPDATE_LAYOUT; shows or hides the
     * placeholder from the adapter's current count.
     */
    protected void updateLayout() {

        if (mNofilesLayout == null || mNofilesText == null) {
            // no file layout not yet created: ignore call.
            return;
        }

        if (hasValidItem()) {
            mNofilesLayout.setVisibility(View.INVISIBLE);
        } else {
            // Before the initial load the placeholder becomes visible with whatever text it
            // already has; the no-files message is only filled in afterwards.
            if (isInitialLoaded()) {
                mNofilesText.setText(getNofilesMessage());
            }
            mNofilesLayout.setVisibility(View.VISIBLE);
            // Close the context menu dialog if showing.
            if (mContextMenuDialog != null) {
                mContextMenuDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle to the content view, paired with pause in onPause.
        mContentView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContentView.pause();
    }

    /**
     * Removes pending start and finish messages so they cannot show the loading screen or run
     * updateLayout after teardown, closes details and cancels a running delete.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContentView.clear();
        mMainHandler.removeMessages(MSG_LOAD_START);
        mMainHandler.removeMessages(MSG_LOAD_FINISH);

        if (mShowDetails) {
            hideDetails();
        }
        cancelTaskIfRunning();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context rather than the activity for the stored context.
        mContext = getActivity().getApplication();
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Activity activity = getActivity();

                // Messages arriving while the activity is gone or closing are dropped, because
                // every case touches views.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    Log.d(TAG, "activity is now finishing or destoryed, so ignore message:" + message.what);
                    return;
                }

                switch (message.what) {
                    case MSG_LOAD_START:
                        // Schedules the delayed show only once and only while a loading layout
                        // still exists.
                        if (mLoadingLayout != null && !mMainHandler.hasMessages(MSG_LOADING_SHOW)) {
                            mMainHandler.sendEmptyMessageDelayed(MSG_LOADING_SHOW, LOADING_SHOW_DELAY);
                        }
                        break;
                    case MSG_LOAD_FINISH:
                        // No break here: a finished load falls through and also runs updateLayout.
                        hideLoadingScreen();
                    case MSG_UPDATE_LAYOUT:
                        updateLayout();
                        break;
                    case MSG_LOAD_INITIAL:
                        // Must be set before the two calls below, since both check
                        // isInitialLoaded; in the other order the loading screen would stay up and
                        // the no-files text would not be set.
                        mInitialLoaded = true;
                        hideLoadingScreen();
                        updateLayout();
                        break;
                    case MSG_LOADING_SHOW:
                        showLoadingScreen();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment would not receive onOptionsItemSelected.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.phone, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Hands the RecyclerView and the selection manager to the content view, then registers
        // this fragment for touches and loading progress.
        mContentView.initialize(recyclerView, mSelectionManager);
        mContentView.setOnItemTouchListener(this);
        mContentView.setLoadingListener(this);

        mNofilesLayout = view.findViewById(R.id.nofiles_layout);
        mNofilesText = (TextView) view.findViewById(R.id.nofiles_text);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These views live in the activity layout, so they can only be found after the activity
        // has been created.
        mActionCommandBar = (LinearLayout) getActivity().findViewById(R.id.action_mode_command_bar);
        mActionCommandButton = (Button) getActivity().findViewById(R.id.ok_btn);
        mActionCancelButton = (Button) getActivity().findViewById(R.id.cancel_btn);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Column count is recomputed from the new orientation; for example, a change to landscape
        // calls getColumnCount(false).
        boolean portrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        mContentView.setColumnCount(getColumnCount(portrait));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignores menu taps while GalleryUtils reports an operation in progress.
        if (item == null || GalleryUtils.isDoingOperation()) {
            return false;
        }

        int id = item.getItemId();
        // Each of the three actions stores the item before starting the action mode, because
        // onCreateActionMode returns false and builds nothing if mSelectedOptionMenu is null.
        // Selection mode is started with the matching mode after that.
        if (id == R.id.action_download) {
            mSelectedOptionMenu = item;
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            mSelectionManager.startSelectionMode(SelectionManager.MODE_DOWNLOAD);
            logMlt(false, MltHelper.EXTEND_MENU_DOWNLOAD);
        } else if (id == R.id.action_delete) {
            mSelectedOptionMenu = item;
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            mSelectionManager.startSelectionMode(SelectionManager.MODE_DELETE);
            logMlt(false, MltHelper.EXTEND_MENU_DELETE);
        } else if (id == R.id.action_share) {
            mSelectedOptionMenu = item;
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            mSelectionManager.startSelectionMode(SelectionManager.MODE_SHARE);
            logMlt(false, MltHelper.EXTEND_MENU_SHARE);
        }
        if (TalkBackHelper.isTalkBackEnabled(mContext)) {
            mContentView.setTalkBackFocus();
        }

        // Returns the superclass result even when an action was started here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delete of one item from the context dialog, with its adapter position.
     */
    abstract void onDeleteOptionSelected(MediaItem item, int position);

    /**
     * Delete of several selected items with their positions.
     */
    abstract void onDeleteOptionSelected(ArrayList<MediaItem> deleteItems, ArrayList<Integer> positions);

    /**
     * Finishing the mode leads to onDestroyActionMode, which leaves selection mode and restores
     * the tabs; nothing happens when no mode is active.
     */
    public void finishSelectionMode() {
        if (mActionMode != null) {
            Log.d(TAG, "finishSelectionMode ok");
            mActionMode.finish();
        }
    }

    public void cancelTaskIfRunning() {
        if (mDeleteTask != null) {
            if (mDeleteTask.getStatus() == AsyncTask.Status.RUNNING) {
                mDeleteTask.cancelTask();
            }
        }
    }

    protected boolean isInitialLoaded() {
        return mInitialLoaded;
    }

    /**
     * Only hides after the initial load. It also cancels a pending delayed show and drops the
     * layout reference so it is never shown again.
     */
    private void hideLoadingScreen() {
        if (mLoadingLayout != null && isInitialLoaded()) {
            mMainHandler.removeMessages(MSG_LOADING_SHOW);
            mLoadingLayout.setVisibility(View.INVISIBLE);
            mLoadingLayout = null;
        }
    }

    private void showLoadingScreen() {
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
    }

    protected int getInitialColumnCount() {
        // Reads the orientation from the current resources, for use before any configuration
        // change is delivered.
        int orientation = getActivity().getResources().getConfiguration().orientation;
        boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        return getColumnCount(portrait);
    }

    /**
     * Confirms a delete of the given items and runs a DeleteTask on confirmation. The dismiss
     * listener ends selection mode on every dismissal, whether delete, cancel or back was used.
     */
    protected void showDeleteAlertDialog(final ArrayList<MediaItem> selectedItems,
                                         final ArrayList<Integer> selectedIndexes,
                                         final int deleteMode) {
        // A camera delete takes its message from the custom configuration. A phone delete uses
        // the multiple-delete string.
        Spanned message = deleteMode == DeleteTask.MODE_OSC ? ConfigFactory.getCustomConfiguration()
                .getSpannedString(getActivity(), 10) :
                Html.fromHtml(getActivity().getString(R.string.multiple_delete_from_my_device));
        AlertDialog.Builder builder = new SimpleAlertDialogBuilder(getActivity());
        builder.setCancelable(true)
                .setMessage(message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDeleteTask = new DeleteTask(getContext(), selectedItems, selectedIndexes, mMediaSet, deleteMode, new DeleteTask.DeleteListener() {
                            @Override
                            public void onCompleteDelete(ArrayList<DeleteTask.DeletedInfo> deleteInfos) {
                                // Sorted with DeletedInfo's own ordering, then walked from the
                                // last entry to the first.
                                Collections.sort(deleteInfos);

                                for (int i = deleteInfos.size() - 1; i >= 0; i--) {
                                    int position = deleteInfos.get(i).position;

                                    // Only a FilterDeleteSet records the deleted path and
                                    // position; other media sets are left unchanged.
                                    if (mMediaSet instanceof FilterDeleteSet) {
                                        Path p = deleteInfos.get(i).path;
                                        ((FilterDeleteSet) mMediaSet).addDeletion(p, position);
                                    }
                                }
                            }
                        }, true);
                        mDeleteTask.execute();
                    }
                })
                .setNegativeButton(R.string.sp_cancel_uppercase_SHORT, new DialogInterface.OnClickListener() {
                    // Does nothing itself; the dismiss listener still ends selection mode.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishSelectionMode();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    protected void showShareChooser(ArrayList<MediaItem> selectedItems, boolean needConvertUri) {
        // Picks the chooser variant by needConvertUri, then ends selection mode either way.
        if (needConvertUri) {
            ShareHelper.startShareChooserWithConvertUri(selectedItems, getActivity(), getString(R.string.sp_share_via_NORMAL));
        } else {
            ShareHelper.startShareChooser(selectedItems, getActivity(), getString(R.string.sp_share_via_NORMAL));
        }
        finishSelectionMode();
    }

    @Override
    public void onSelect(boolean selected, int selectedSize) {
        RecycleItemAdapter adapter = mContentView.getRecyclerAdapter();
        adapter.setSelectAllCheckbox(false);

        if (selectedSize == 0) {
            mActionCommandButton.setEnabled(false);
        } else {
            mActionCommandButton.setEnabled(true);
        }
        // The plural form is chosen by selectedSize and the same number is then formatted into it.
        String selectItem = getActivity().getResources().getQuantityString(R.plurals.number_of_items_selected, selectedSize);
        mSelectedTextView.setText(String.format(selectItem, selectedSize));

        if (mContentView.getRecyclerAdapter().getItemCount() == selectedSize)
            mSelectAllCheckbox.setChecked(true);
        else
            mSelectAllCheckbox.setChecked(false);
    }

    @Override
    public void onSelectAll(ArrayList<Integer> notifyPosition) {
        RecycleItemAdapter adapter = mContentView.getRecyclerAdapter();
        adapter.setSelectAllCheckbox(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeselectAll() {
        mContentView.getRecyclerAdapter().setSelectAllCheckbox(true);
        mContentView.getRecyclerAdapter().notifyDataSetChanged();
    }

    /**
     * Both buttons report to this fragment's onClick.
     */
    protected void setCommandBarOnClickListener() {
        mActionCommandButton.setOnClickListener(this);
        mActionCancelButton.setOnClickListener(this);
    }

    /**
     * Returning false aborts the action mode when no option item was stored. For one of the three
     * known ids it hides the tabs and shows the command bar with a disabled command button. It
     * also installs a custom view holding the count text and a select-all checkbox.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (mSelectedOptionMenu == null) {
            return false;
        }
        int id = mSelectedOptionMenu.getItemId();
        if (id == R.id.action_delete
                || id == R.id.action_share
                || id == R.id.action_download) {
            setCommandBarOnClickListener();
            TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tabs);
            tab.setVisibility(View.GONE);

            mActionCancelButton.setText(getString(R.string.sp_cancel_uppercase_SHORT));
            // Upper-cases the option title with the default locale, for example "Delete" becomes
            // "DELETE".
            mActionCommandButton.setText(mSelectedOptionMenu.getTitle().toString().toUpperCase());
            // Stays disabled until onSelect reports a nonzero count.
            mActionCommandButton.setEnabled(false);
            mActionCommandBar.setVisibility(View.VISIBLE);

            View customView = LayoutInflater.from(getActivity()).inflate(R.layout.actionmode_delete, null);
            mode.setCustomView(customView);
            TextView emptyView = (TextView) getActivity().findViewById(R.id.action_delete);
            // The parent only exists after setCustomView, so it is read here.
            ViewGroup layout = (ViewGroup) customView.getParent();

            // Offset the parent's end padding by the width of the hidden menu icon.
            layout.setPaddingRelative(0, 0, -emptyView.getWidth(), 0);

            mSelectedTextView = (TextView) customView.findViewById(R.id.textView_selected);
            // Starts the counter at zero items.
            String selectItem = getActivity().getResources().getQuantityString(R.plurals.number_of_items_selected, 0);
            mSelectedTextView.setText(String.format(selectItem, 0));
            mSelectAllCheckbox = (CheckBox) customView.findViewById(R.id.checkBox);
            mSelectAllCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checked state after the click decides the action: checked selects every
                    // item of mMediaSet, unchecked clears the selection.
                    if (mSelectAllCheckbox.isChecked()) {
                        mSelectionManager.selectAll(mMediaSet);
                    } else {
                        mSelectionManager.deSelectAll();
                    }
                }
            });
            mContentView.getRecyclerAdapter().notifyDataSetChanged();
            // Also stored here, since the mode passed in is the one now active.
            mActionMode = mode;
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False: nothing in the mode needs refreshing.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // False: the mode has no menu actions; the command bar buttons handle input.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Leaves selection mode only if still in it, because ending the mode and leaving selection
        // can happen in either order.
        if (mSelectionManager.isSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        }
        mActionMode = null;
        mActionCommandBar.setVisibility(View.GONE);
        TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tabs);
        // Restores the tabs hidden by onCreateActionMode and redraws the rows without selection
        // UI.
        tab.setVisibility(View.VISIBLE);
        mContentView.getRecyclerAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data == null || mContentView == null) {
                    return;
                }
                // A missing extra gives -1, which skips the scroll; otherwise the grid scrolls to
                // the returned index.
                int index = data.getIntExtra("index-hint", -1);
                if (index != -1) {
                    mContentView.scrollToPosition(index);
                }
                break;
            case 2:
                // For request code 2 auto-disconnect is switched back on, whatever the result
                // code.
                ConnectionHelper.setAutoDisconnect(getContext(), true);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void logMlt(boolean isContextMenu, String extendText) {
        // The subclass supplies the feature name, which differs for context-menu and option-menu
        // actions.
        Context context = getContext();
        String mltName = getMltFeatureName(isContextMenu);
        MltHelper.log(context, mltName, extendText);
    }

    protected boolean isConnectedToSphericalCamera() {
        return ConnectionHelper.isConnectedToSphericalCamera(getContext());
    }

    protected abstract int getColumnCount(boolean isPortrait);

    protected abstract String getMltFeatureName(boolean isContextMenu);

    protected abstract String getMltFeatureName();

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }
        // Assumes the info comes from ContextMenuRecyclerView, which carries the adapter position.
        int position = ((ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo).position;
        MediaItem item = mContentView.getRecyclerAdapter().getItem(position);
        Context context = v.getContext();
        createContextMenu(context, item, position);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Registering the RecyclerView is what makes a long press reach onCreateContextMenu.
        registerForContextMenu(recyclerView);
    }

    /**
     * Builds a list dialog titled with the item's name. The tapped entry's index goes to
     * onContextMenuClicked, so the entry order must match that method's index checks.
     */
    private void createContextMenu(Context context, final MediaItem item, final int position) {
        if (context == null || item == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(item.getName());
        ArrayList<CharSequence> sourcesToDisplay = getSupportedContextMenu();
        builder.setItems(sourcesToDisplay.toArray(new CharSequence[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        dialogInterface.dismiss();

                        onContextMenuClicked(item, position, index);
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Kept so updateLayout can close it when the list empties.
        mContextMenuDialog = builder.create();
        mContextMenuDialog.show();
    }

    /**
     * Index 0 is delete and 1 is details; a subclass that changes this list must keep those
     * positions or also override onContextMenuClicked.
     */
    protected ArrayList<CharSequence> getSupportedContextMenu() {
        ArrayList<CharSequence> itemList = new ArrayList<>();
        itemList.add(getString(R.string.action_delete));
        itemList.add(getString(R.string.details));

        return itemList;
    }

    protected void onContextMenuClicked(MediaItem item, int position, int index) {
        // Indexes other than 0 and 1 are ignored here.
        if (index == 0) {
            onDeleteOptionSelected(item, position);
            logMlt(true, MltHelper.EXTEND_MENU_DELETE);
        } else if (index == 1) {
            handleDetils(position);
        }
    }

    /**
     * Toggles the details panel; usage is only logged when it is shown.
     */
    protected final void handleDetils(int hintIndex) {
        if (mShowDetails) {
            hideDetails();
        } else {
            showDetails(hintIndex);
            logMlt(true, MltHelper.EXTEND_MENU_DETAILS);
        }
    }

    private void hideDetails() {
        // Clears the flag before hiding, so the close listener and onDestroy can both call this.
        mShowDetails = false;
        if (mDetailsHelper != null) {
            mDetailsHelper.hide();
        }
    }

    private void showDetails(int hintIndex) {
        mShowDetails = true;
        // The helper is created once and reused; its close listener keeps mShowDetails in step
        // when the panel closes itself.
        if (mDetailsHelper == null) {
            mDetailsHelper = DetailsFactory.createHelper(getActivity(), null, new MyDetailsSource());
            mDetailsHelper.setCloseListener(new DetailsHelper.CloseListener() {
                @Override
                public void onClose() {
                    hideDetails();
                }
            });
        }
        mDetailsHelper.reloadDetails(hintIndex);
        mDetailsHelper.show();
    }

    /**
     * No-op lock behind LOCK_STUB.
     */
    private static class Lock implements Lockable {
        @Override
        public void lockResources() {
        }

        @Override
        public void unlockResources() {
        }
    }

    /**
     * Serves details from the adapter. findIndex stores the hint and returns it unchanged, so the
     * shown index is always the hint; getDetails gives null when the adapter has no item there.
     */
    private class MyDetailsSource implements DetailsHelper.DetailsSource {
        private int mIndex;

        @Override
        public MediaDetails getDetails() {
            RecycleItemAdapter adapter = mContentView.getRecyclerAdapter();
            MediaItem item = adapter.getItem(mIndex);
            return item != null ? item.getDetails() : null;
        }

        @Override
        public int size() {
            RecycleItemAdapter adapter = mContentView.getRecyclerAdapter();

            return adapter.getItemCount();
        }

        @Override
        public int findIndex(int indexHint) {
            mIndex = indexHint;
            return indexHint;
        }

        @Override
        public int getIndex() {
            return mIndex;
        }
    }
}
