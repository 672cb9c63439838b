/*
 * Feeds a RecyclerView with thumbnails taken from an AlbumSlidingWindow, and mirrors the window's
 * item count in mSize. Callbacks from the window about size, loaded content and removals become
 * handler messages on the main looper, so the count and the RecyclerView notifications change
 * together on that thread. Binding sets each holder's image and check box from the
 * SelectionManager, check box changes are announced through TalkBackHelper, and clicks reach the
 * RecyclerItemTouchListener with the window's item.
 */
package com.lge.gallery.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lge.gallery.common.ModelSizeListener;
import com.lge.gallery.common.SlidingWindowListener;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.rc.R;
import com.lge.gallery.rc.ui.common.AlbumSlidingWindow;
import com.lge.gallery.rc.ui.common.SelectionManager;
import com.lge.gallery.rc.ui.ui2d.RecyclerItemTouchListener;
import com.lge.gallery.rc.ui.ui2d.SquareImageView;
import com.lge.gallery.rc.ui.ui2d.ThumbnailItemHolder;

public class RecycleItemAdapter extends RecyclerView.Adapter<ThumbnailItemHolder> implements
        SlidingWindowListener, ThumbnailItemHolder.TouchListener {
    private static final String TAG = RecycleItemAdapter.class.getSimpleName();
    /**
     * Handler message codes; arg1 carries the new size for MSG_UPDATE_ALL and the position for
     * MSG_UPDATE and MSG_REMOVE.
     */
    private static final int MSG_UPDATE_ALL = 0;
    private static final int MSG_UPDATE = 1;
    private static final int MSG_REMOVE = 2;
    private int mSize;
    private final AlbumSlidingWindow mSlidingWindow;
    private RecyclerItemTouchListener mTouchListener;
    private ModelSizeListener mModelSizeListener;
    private Context mContext;
    private boolean mIsSelectAllCheckbox;

    private Handler mUIHandler;
    /**
     * The thread that built the adapter. onSizeChanged treats it as the UI thread while the
     * handler runs on the main looper, so the two agree only when the adapter is built on the main
     * thread.
     */
    private Thread mUiThread;

    private TalkBackHelper mTalkBackHelper;
    private SelectionManager mSelectionManager;

    public RecycleItemAdapter(Context context, AlbumSlidingWindow slidingWindow,
    		SelectionManager selectionManager) {
        mContext = context;
        mTalkBackHelper = new TalkBackHelper(context);
        mUiThread = Thread.currentThread();
        mUIHandler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_ALL:
                        onSizeChanged(msg.arg1);
                        break;
                    // MSG_UPDATE refreshes every item; its position is not used.
                    case MSG_UPDATE:
                        notifyDataSetChanged();
                        break;
                    case MSG_REMOVE:
                        // The removal is reported first, then the count drops by one without going
                        // below zero; e.g. a size of 5 with position 2 removed leaves 4 and tells
                        // the size listener.
                        notifyItemRemoved(msg.arg1);
                        if(mSize > 0)mSize--;
                        notifySizedChanged(mSize);
                        break;
                    default:
                        break;
                }
            }
        };

        mSelectionManager = selectionManager;
        mSlidingWindow = slidingWindow;
    }

    public void setModelSizeListener(ModelSizeListener listener) {
        mModelSizeListener = listener;
    }

    private void notifySizedChanged(int size) {
        if (mModelSizeListener != null) {
            mModelSizeListener.onSizeChanged(size);
        }
    }

    @Override
    public ThumbnailItemHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        // Inflated without a parent; the adapter becomes the holder's listener, so taps arrive in
        // onClick.
        ThumbnailItemHolder holder =
                new ThumbnailItemHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.thumb_item, null));
        holder.setListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ThumbnailItemHolder holder, int pos) {

        // Without a loaded bitmap nothing is bound and the holder keeps what it shows; a later
        // onContentReady rebinds all items.
        final AlbumSlidingWindow.AlbumEntry entry = mSlidingWindow.get(pos);
        if (entry != null && entry.bitmap != null) {
            holder.imageView.setImageBitmap(entry.bitmap);
            holder.imageView.setMediaType(entry.mediaType);
            holder.imageView.setIs360(entry.item.is360());
            holder.imageView.setContentDescription(getContentDescription(entry.item));
            holder.imageView.setIsDownloaded(entry.item.isDownloaded());
            // Reset to unselected first so a reused holder shows no earlier selection.
            holder.imageView.setSelection(false);
            holder.checkBox.setVisibility(View.INVISIBLE);
            // The previous bind's listener, for its own item, must not hear the reset.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(false);
            final MediaItem item = entry.item;
            // In selection mode the check box shows the item's state, and a selected thumbnail
            // holds its scale.
            if (mSelectionManager.isSelectionMode()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (mSelectionManager.isSelectedItem(item)) {
                    holder.checkBox.setChecked(true);
                    holder.imageView.setSelection(true);
                    setHoldScaleForBind(holder.imageView);
                } else {
                    holder.checkBox.setChecked(false);
                    holder.imageView.setSelection(false);
                }
            }
            // Installed last, after every setChecked of this bind, and it keeps this bind's item
            // for the announcement.
            holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // While select-all is in progress, per-item announcements are skipped.
                            if (mIsSelectAllCheckbox == false) {
                                int event = (isChecked) ? TalkBackHelper.REQUEST_CHECKED
                                        : TalkBackHelper.REQUEST_UNCHECKED;
                               mTalkBackHelper.requestTalkBack(item, event);

                            }
                        }
                    });

        }
    }

    private String getContentDescription(MediaItem item) {
        // A null item gets an empty description.
        if (item == null) {
            return "";
        }
        return TalkBackHelper.getRequestMessage(mContext, item.getName(),
                item.getMediaType(), TalkBackHelper.REQUEST_SELECT, "");
    }

    @Override
    public void onViewRecycled(ThumbnailItemHolder holder) {
        // Clears the bitmap and flags back to their defaults before the holder is reused.
        holder.imageView.setImageBitmap(null);
        holder.imageView.setMediaType(1);
        holder.imageView.setIs360(false);
        holder.imageView.setIsDownloaded(false);
        holder.checkBox.setVisibility(View.INVISIBLE);
        super.onViewRecycled(holder);
    }

    private void setHoldScaleForBind(SquareImageView view) {
        // Sets the hold scale only when it is not already held.
        if (!view.isHoldScale()) {
            view.setHoldScale();
        }
    }

    @Override
    public int getItemCount() {
        // Only the UI thread changes mSize, so this count matches what the RecyclerView was last
        // told.
        Log.d(TAG, "getItemCount = " + mSize);
        return mSize;
    }

    @Override
    public void onSizeChanged(int size) {
        Log.d(TAG, "size changed = " + size);
        // Size changes may arrive off the UI thread. They are applied there, so the item count
        // changes only together with the RecyclerView notification.
        if (Thread.currentThread() != mUiThread) {
            // Posts the size as MSG_UPDATE_ALL and returns; the handler calls this method again on
            // the main looper.
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_UPDATE_ALL, size, 0));
            return;
        }
        // An unchanged size sends no notification. Otherwise the size listener hears first, a
        // selection in progress is marked dirty, and every item is refreshed.
        if (mSize != size) {
            mSize = size;
            notifySizedChanged(size);
            if (mSelectionManager.isSelectionMode()) {
                mSelectionManager.notifyDirty();
            }
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onContentReady(int pos) {
        Log.d(TAG, "onContentReady :" + pos);
        // Posted even on the UI thread, so the refresh runs after the current message.
        mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_UPDATE, pos, 0));
    }

    @Override
    public void onContentInvalidated() {
        // Invalidation is only logged; no items are refreshed.
        Log.d(TAG, "Content invalidated");
    }

    public void onContentRemoved(int pos) {
        Log.d(TAG, "onContentRemoved :" + pos);
        // The removal and the count change happen later on the main looper, in MSG_REMOVE.
        mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_REMOVE, pos, 0));
    }

    public void setTouchListener(RecyclerItemTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public void onClick(View view, int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored, as are positions with
        // no entry in the window.
        if (position >= 0) {
            if (mTouchListener != null) {
                AlbumSlidingWindow.AlbumEntry entry = mSlidingWindow.get(position);
                if (entry != null) {
                    mTouchListener.onSingleTapUp(entry.item, view, position);
                }
            }
        }
    }

    public MediaItem getItem(int position) {
        // Returns null when the sliding window has no entry at that position.
        MediaItem item = null;
        AlbumSlidingWindow.AlbumEntry entry = mSlidingWindow.get(position);
        if (entry != null) {
            item = entry.item;
        }
        return item;
    }

    public void setSelectAllCheckbox(boolean isSelectAll) {
        // While true, check box changes make no TalkBack announcement.
        mIsSelectAllCheckbox = isSelectAll;

    }

}
