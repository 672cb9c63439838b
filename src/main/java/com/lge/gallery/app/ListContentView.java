/*
 * A thumbnail grid for one album path. The constructor resolves the MediaSet and wraps it in an
 * AlbumDataAdapter and an AlbumSlidingWindow with room for CACHE_SIZE thumbnails. initialize must
 * be called before the touch listener, scroll and focus calls can take effect: it creates the
 * RecycleItemAdapter, attaches the grid layout and forwards the window's size, content and
 * invalidation events to the adapter. Every scroll and size change moves the window's active range
 * to the visible rows plus a margin. resume, pause and clear pass the owner's life cycle on to the
 * window.
 */
package com.lge.gallery.app;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.common.LoadingListener;
import com.lge.gallery.common.SlidingWindowListener;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.rc.ui.common.AlbumSlidingWindow;
import com.lge.gallery.rc.ui.common.SelectionManager;
import com.lge.gallery.rc.ui.ui2d.RecyclerItemTouchListener;
import com.lge.gallery.ui.RecycleItemAdapter;

/**
 * The thumbnail grid of one album: the album's items (AlbumDataAdapter) feed a window of decoded
 * thumbnails (AlbumSlidingWindow), which the RecyclerView shows through RecycleItemAdapter. The
 * window follows the rows that are on screen.
 */
public class ListContentView {

    /**
     * The window's capacity, and the source of the default range used before anything is laid out.
     */
    private static final int CACHE_SIZE = 96;

    private final MediaSet mMediaSet;
    private final AlbumDataAdapter mDataAdapter;
    private final AlbumSlidingWindow mSlidingWindow;
    private final Activity mActivity;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private RecycleItemAdapter mAdapter;
    private int mColumnCount;

    public ListContentView(Activity activity, String path, int columnCount) {
        mActivity = activity;
        mColumnCount = columnCount;
        GalleryApp app = (GalleryApp) activity.getApplication();
        mMediaSet = app.getDataManager().getMediaSet(path);
        // The data adapter is built with AbstractListFragment.LOCK_STUB as its lock and false as
        // its flag.
        mDataAdapter = new AlbumDataAdapter(AbstractListFragment.LOCK_STUB, mMediaSet, false);
        mSlidingWindow = new AlbumSlidingWindow(mDataAdapter, app.getThreadPool(), CACHE_SIZE);
    }

    public MediaSet getMediaSet() {
        return mMediaSet;
    }

    public void initialize(RecyclerView recyclerView, SelectionManager selectionManager) {
        mRecyclerView = recyclerView;
        mAdapter = new RecycleItemAdapter(mActivity, mSlidingWindow, selectionManager);
        mSlidingWindow.setListener(new SlidingWindowListener() {
            @Override
            public void onSizeChanged(int size) {
                // The adapter gets the new size first. The active range is then recomputed,
                // because the visible positions may have shifted.
                mAdapter.onSizeChanged(size);
                updateActiveWindow();
            }

            @Override
            public void onContentReady(int pos) {
                mAdapter.onContentReady(pos);
            }

            @Override
            public void onContentInvalidated() {
                mAdapter.onContentInvalidated();
            }
        });
        mLayoutManager = new GridLayoutManager(mActivity, mColumnCount);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                updateActiveWindow();
            }
        });
    }

    public void setOnItemTouchListener(RecyclerItemTouchListener listener) {
        mAdapter.setTouchListener(listener);
    }

    public void setLoadingListener(LoadingListener listener) {
        mDataAdapter.setLoadingListener(listener);
    }

    public RecycleItemAdapter getRecyclerAdapter() {
        return mAdapter;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        // Before initialize there is no layout manager; only the stored count changes, and
        // initialize uses it.
        if (mLayoutManager != null) mLayoutManager.setSpanCount(columnCount);
    }

    public void scrollToPosition(int position) {
        // This is a no-op until initialize has supplied the RecyclerView.
        if (mRecyclerView != null) mRecyclerView.scrollToPosition(position);
    }

    /** Puts the TalkBack focus on the grid. */
    public void setTalkBackFocus() {
        if (mRecyclerView != null) {
            mRecyclerView.requestFocus();
        }
    }

    public void resume() {
        mSlidingWindow.resume();
    }

    public void pause() {
        mSlidingWindow.pause();
    }

    public void clear() {
        mSlidingWindow.clear();
    }

    /** Covers the rows on screen and two more rows on each side. */
    private void updateActiveWindow() {
        if (mLayoutManager == null) return;
        int first = mLayoutManager.findFirstVisibleItemPosition();
        int last = mLayoutManager.findLastVisibleItemPosition();
        int margin = mColumnCount * 2;
        // If nothing is laid out yet (NO_POSITION), the first half of the cache is used: (0, 48).
        if (first == RecyclerView.NO_POSITION) {
            mSlidingWindow.setActiveWindow(0, CACHE_SIZE / 2);
        } else {
            mSlidingWindow.setActiveWindow(first - margin, last + 1 + margin);
        }
    }
}
