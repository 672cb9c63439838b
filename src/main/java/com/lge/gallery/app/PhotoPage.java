/*
 * Full-screen photo page. onCreate picks the album from the "isOsc" flag (the camera's set by
 * device id, or the phone folder of the picture) and builds a Model, a PhotoView and a root pane
 * that lays out the view and two buttons. The Model reloads in the background on resume, on every
 * content change and on every move, and delivers results on the main thread. It holds only the
 * current item and its decoded thumbnail, and it calls updateCurrentPhoto through the view's
 * callbacks. The result index is refreshed on create, on every photo change and before the page
 * closes. An empty album closes the page.
 */
package com.lge.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.ContentListener;
import com.lge.gallery.data.core.FilterDeleteSet;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.OscMediaItem;
import com.lge.gallery.rc.R;
import com.lge.gallery.ui.GLView;
import com.lge.gallery.ui.PhotoView;
import com.lge.gallery.util.Future;
import com.lge.gallery.util.FutureListener;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.OscUtils;
import com.lge.gallery.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;

/**
 * The full-screen photo page: one picture of an album (the camera's files or the phone's
 * album of the picture), swiped through with the PhotoView, with share, download and delete in
 * the menu, the 360 button for 360 pictures and the phone icon on downloaded ones. The index of
 * the picture shown last is the activity's result ("index-hint").
 */
public class PhotoPage extends PhotoPageBase {

    private static final String TAG = "PhotoPage";
    /**
     * The Bundle key that Gallery fills with the URI of the opened picture.
     */
    static final String KEY_MEDIA_ITEM_URI = "media-item-uri";
    /**
     * The image type asked of requestImage for the shown picture.
     */
    private static final int TYPE_THUMBNAIL = 1;
    /**
     * How many items findIndex fetches per call while it searches for the opened URI.
     */
    private static final int BATCH = 64;

    private PhotoView mPhotoView;
    private Model mModel;
    private Menu mMenu;
    private GLView mRootPane;
    /**
     * The bars start visible. Each tap flips this flag, and the buttons' visibility follows it.
     */
    private boolean mShowBars = true;

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        GalleryApp app = (GalleryApp) mActivity.getApplication();
        String uri = data.getString(KEY_MEDIA_ITEM_URI);
        String setPath;
        // A camera file: the camera's whole album for the current device, wrapped in the delete
        // filter.
        if (data.getBoolean("isOsc", false)) {
            setPath = "/filter/delete/{/osc/all/" + OscUtils.getDeviceId() + "}";
        } else {
            // A phone file: the album of the folder that holds it, or the download album when that
            // folder cannot be found.
            setPath = "/filter/delete/{/local/all/" + getBucketId(app, Uri.parse(uri)) + "}";
        }
        mMediaSet = (FilterDeleteSet) app.getDataManager().getMediaSet(setPath);
        // The Model starts from the index hint. On the first load it searches for the URI so it
        // can land on the exact item.
        mModel = new Model(app.getThreadPool(), mMediaSet, data.getInt("index-hint", 0), uri);

        mPhotoView = new PhotoView(mActivity);
        mPhotoView.setModel(mModel);
        mPhotoView.setListener(this);
        mRootPane = new GLView() {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // The photo fills the pane. The 360 button is centred horizontally, one button
                // height above the bottom. The phone icon sits at the right edge, one button
                // height below the top. For example, with a 1080x1920 pane and 120x120 buttons,
                // the 360 button is at (480, 1680) and the icon at (960, 120).
                int width = right - left;
                int height = bottom - top;
                mPhotoView.layout(0, 0, width, height);
                layoutButton(getPanoramaViewButton(), (width - buttonWidth()) / 2,
                        height - buttonHeight() * 2);
                layoutButton(getPhoneIcon(), width - buttonWidth(), buttonHeight());
            }
        };
        mRootPane.addComponent(mPhotoView);
        mRootPane.addComponent(getPanoramaViewButton());
        mRootPane.addComponent(getPhoneIcon());
        // Setting the result now means an index (the hint, clamped to 0 or more) is returned even
        // if the page closes before the first load.
        updateResult();
    }

    /** The bucket of the phone picture's folder, or of the download album if it is unknown. */
    private static int getBucketId(GalleryApp app, Uri uri) {
        try {
            Path path = app.getDataManager().findPathByUri(uri);
            MediaItem item = path == null ? null
                    : (MediaItem) app.getDataManager().getMediaObject(path);
            // The bucket is computed from the parent folder of the item's file path. An item
            // without a path falls through to the default album.
            if (item != null && item.getFilePath() != null) {
                return GalleryUtils.getBucketId(new File(item.getFilePath()).getParent());
            }
        } catch (RuntimeException e) {
            android.util.Log.w(TAG, "unknown item " + uri, e);
        }
        return GalleryUtils.getBucketId(android.os.Environment.getExternalStorageDirectory()
                + File.separator + com.lge.gallery.util.StorageAlbumUtils.STORAGE_ALBUM_PATH);
    }

    private void layoutButton(GLView button, int left, int top) {
        // Both buttons are laid out with the 360 button's size.
        button.layout(left, top, left + buttonWidth(), top + buttonHeight());
    }

    private int buttonWidth() {
        return getPanoramaViewButton().getButtonWidth();
    }

    private int buttonHeight() {
        return getPanoramaViewButton().getButtonHeight();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        // The content pane is set on every resume, since the GLRootView is shared by every page on
        // the stack.
        mGLRootView.setContentPane(mRootPane);
        // The Model starts listening and reloading before the menu and buttons are updated from
        // whatever item is already known.
        mModel.resume();
        updateCurrentPhoto();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActive = false;
        mModel.pause();
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.menu_photo, menu);
        mMenu = menu;
        updateMenuOperations();
        return true;
    }

    @Override
    protected void onBackPressed() {
        // The result gets the index shown last before the page or the activity finishes.
        updateResult();
        super.onBackPressed();
    }

    @Override
    void requestUpdateMenu() {
        updateMenuOperations();
    }

    @Override
    PhotoView getPhotoView() {
        return mPhotoView;
    }

    @Override
    PhotoView.Model getModel() {
        return mModel;
    }

    /** The current item or its picture changed: result, menu, buttons and TalkBack follow. */
    @Override
    void updateCurrentPhoto() {
        updateResult();
        updateMenuOperations();
        updatePanoramaViewButtonState(mShowBars);
        updatePhoneIcon(mShowBars);
        requestInvalidate();
    }

    @Override
    MediaItem getCurrentMediaItem() {
        // The Model holds only the current item, at offset 0. This is null until the first load
        // completes, or after the album becomes empty.
        return mModel.getMediaItem(0);
    }

    @Override
    void requestInvalidate() {
        mPhotoView.invalidate();
    }

    /** Share and delete act on any item; download only on a camera file. */
    @Override
    void updateMenuOperations() {
        if (mMenu == null) return;
        MediaItem item = getCurrentMediaItem();
        mMenu.findItem(R.id.action_share).setVisible(item != null);
        mMenu.findItem(R.id.action_confirm_delete).setVisible(item != null);
        // A null item is not an OscMediaItem, so download is hidden along with share and delete.
        mMenu.findItem(R.id.action_download).setVisible(item instanceof OscMediaItem);
    }

    @Override
    Menu getMenu() {
        return mMenu;
    }

    /** A tap shows or hides the bars, with the phone icon. */
    @Override
    public void onSingleTapUp(int x, int y) {
        mShowBars = !mShowBars;
        // The bars are hidden when mShowBars becomes false. The phone icon follows the same flag,
        // but the 360 button is not updated here.
        setSysbarState(!mShowBars);
        updatePhoneIcon(mShowBars);
    }

    @Override
    public void onCurrentImageUpdated() {
        updateCurrentPhoto();
    }

    private void updateResult() {
        setStateResult(Activity.RESULT_OK,
                new Intent().putExtra("index-hint", mModel.getCurrentIndex()));
    }

    /** The album is empty: nothing is left to show. */
    private void onAlbumEmpty() {
        // This runs through onBackPressed, so the result is updated and the page is finished. If
        // it is the only page, the activity finishes.
        onBackPressed();
    }

    /**
     * The page's items: the album is reloaded in the background whenever it changes, the current
     * index follows the opened picture (found by its URI on the first load) and stays within the
     * album, and the current picture is decoded once it is known.
     */
    private class Model implements PhotoView.Model, ContentListener {
        private final ThreadPool mThreadPool;
        private final MediaSet mSet;
        /**
         * Load and decode results are posted here, so the Model's fields are read and written only
         * on the main thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private String mTargetUri;
        private int mIndex;
        /**
         * -1 until the first load completes. moveTo rejects every index until then.
         */
        private int mSize = -1;
        private MediaItem mItem;
        private Bitmap mBitmap;
        /**
         * 0 while the current picture is being decoded, 1 once a bitmap arrived, and 2 when the
         * decode returned null.
         */
        private int mLoadingState;
        private Future<Bitmap> mDecodeTask;
        private boolean mActive;

        Model(ThreadPool threadPool, MediaSet set, int indexHint, String targetUri) {
            mThreadPool = threadPool;
            mSet = set;
            mIndex = Math.max(0, indexHint);
            mTargetUri = targetUri;
        }

        void resume() {
            mActive = true;
            // The listener is added before the first reload, so a change that happens during the
            // load still triggers another reload.
            mSet.addContentListener(this);
            reload();
        }

        void pause() {
            mActive = false;
            mSet.removeContentListener(this);
            // A pending decode is cancelled. Any result that was already posted is still
            // delivered; its callback checks only the item, not mActive.
            if (mDecodeTask != null) {
                mDecodeTask.cancel();
                mDecodeTask = null;
            }
        }

        @Override
        public void onContentDirty() {
            // Content changes can arrive on any thread. The reload is started from the main thread
            // and is skipped if the page paused in the meantime.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActive) reload();
                }
            });
        }

        private void reload() {
            // The index and target are captured on the main thread, so the background job does not
            // read fields that onReloaded may change.
            final int index = mIndex;
            final String target = mTargetUri;
            mThreadPool.submit(new ThreadPool.Job<Object[]>() {
                @Override
                public Object[] run(ThreadPool.JobContext jc) {
                    // Jobs lock the set, so two reloads never read it at the same time.
                    synchronized (mSet) {
                        mSet.reload();
                        int size = mSet.getMediaItemCount();
                        // The URI is searched for only until the first load clears mTargetUri.
                        // After that, the current index is kept.
                        int found = target == null ? index : findIndex(target, index, size);
                        // The index is clamped to the album. For example, size 5 and index 7 gives
                        // 4. Size 0 gives 0 with no item, which leads to onAlbumEmpty.
                        int current = Math.max(0, Math.min(found, size - 1));
                        ArrayList<MediaItem> items = size == 0 ? null
                                : mSet.getMediaItem(current, 1);
                        MediaItem item = items == null || items.isEmpty() ? null : items.get(0);
                        return new Object[] {size, current, item};
                    }
                }
            }, new FutureListener<Object[]>() {
                @Override
                public void onFutureDone(final Future<Object[]> future) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Object[] result = future.get();
                            // A result that arrives after pause is dropped.
                            if (result != null && mActive) {
                                onReloaded((Integer) result[0], (Integer) result[1],
                                        (MediaItem) result[2]);
                            }
                        }
                    });
                }
            });
        }

        /** The index of the item with the URI, looked for from the hint on; else the hint. */
        private int findIndex(String uri, int hint, int size) {
            // Scans batches that start at the hint and wrap modulo size; each batch is cut at the
            // end of the album. It returns the album index of the first item whose content URI
            // matches. An empty album or no match returns the hint unchanged.
            for (int start = 0; start < size; start += BATCH) {
                int first = (hint + start) % size;
                ArrayList<MediaItem> items = mSet.getMediaItem(first, Math.min(BATCH, size - first));
                for (int i = 0; i < items.size(); i++) {
                    Uri itemUri = items.get(i).getContentUri();
                    if (itemUri != null && uri.equals(itemUri.toString())) {
                        return first + i;
                    }
                }
            }
            return hint;
        }

        private void onReloaded(int size, int index, MediaItem item) {
            // The target is cleared after any load, so later reloads follow mIndex instead of
            // searching again.
            mTargetUri = null;
            mSize = size;
            mIndex = index;
            if (size == 0 || item == null) {
                mItem = null;
                onAlbumEmpty();
                return;
            }
            // The picture is decoded again only for a different item object or a changed data
            // version. versionOf(null) is -1, which covers the first load.
            if (item != mItem || item.getDataVersion() != versionOf(mItem)) {
                mItem = item;
                mBitmap = null;
                mLoadingState = 0;
                decode(item);
            }
            // The view is notified even when the item is unchanged, since the index or size may
            // have moved.
            mPhotoView.notifyImageChange();
        }

        private long versionOf(MediaItem item) {
            return item == null ? -1 : item.getDataVersion();
        }

        private void decode(final MediaItem item) {
            // Only one decode runs at a time; starting a new one cancels the previous one.
            if (mDecodeTask != null) mDecodeTask.cancel();
            mDecodeTask = mThreadPool.submit(item.requestImage(TYPE_THUMBNAIL),
                    new FutureListener<Bitmap>() {
                        @Override
                        public void onFutureDone(final Future<Bitmap> future) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A result for an item that is no longer current is dropped.
                                    // This keeps a late decode from replacing the shown picture.
                                    if (item != mItem) return;
                                    mDecodeTask = null;
                                    mBitmap = future.get();
                                    mLoadingState = mBitmap != null ? 1 : 2;
                                    mPhotoView.notifyImageChange();
                                }
                            });
                        }
                    });
        }

        @Override
        public int getLoadingState(int offset) {
            // Other offsets report 0, the same value as the loading state.
            return offset == 0 ? mLoadingState : 0;
        }

        /** Only the current item (offset 0) is held. */
        @Override
        public MediaItem getMediaItem(int offset) {
            return offset == 0 ? mItem : null;
        }

        @Override
        public int getCurrentIndex() {
            return mIndex;
        }

        @Override
        public void moveTo(int index) {
            // The move is ignored if the index is outside the album, equals the current one, or
            // arrives before the first load (mSize -1). Otherwise a reload fetches the item at the
            // new index.
            if (index < 0 || index >= mSize || index == mIndex) return;
            mIndex = index;
            reload();
        }

        @Override
        public Bitmap getScreenNail() {
            return mBitmap;
        }
    }
}
