/*
 * Keeps a ring cache of up to 1000 media items from a MediaSet around a window of visible
 * positions, refilled by a background thread. Callers set an active window, and the adapter
 * derives a larger content window centered on it, clears slots that fall out of it and wakes the
 * reload thread. Each pass of that thread reloads the source and finds the first slot whose
 * recorded set version differs from the source version, checking the active range before the
 * content ranges on either side. It then fetches up to 64 items, writes them into the cache, and
 * runs listener callbacks on the handler while it waits. resume starts the thread and pause stops
 * it.
 */
package com.lge.gallery.app;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lge.gallery.common.LoadingListener;
import com.lge.gallery.common.Lockable;
import com.lge.gallery.common.ModelListener;
import com.lge.gallery.common.SynchronizedHandler;
import com.lge.gallery.common.Utils;
import com.lge.gallery.data.core.ContentListener;
import com.lge.gallery.data.core.DataModel;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MediaSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AlbumDataAdapter implements DataModel {

	private static final String TAG = "AlbumDataAdapter";

	/**
	 * Used as a drift threshold, not as a load size: the content window is moved only when its
	 * recomputed start differs from the current one by more than this.
	 */
	private static final int MIN_LOAD_COUNT = 32;
	/**
	 * Upper bound on how many items one reload pass fetches.
	 */
	private static final int MAX_LOAD_COUNT = 64;
	/**
	 * Number of cache slots; position i always lives in slot i % DATA_CACHE_SIZE.
	 */
	private static final int DATA_CACHE_SIZE = 1000;

	private static final int MSG_LOAD_START = 1;
	private static final int MSG_LOAD_FINISH = 2;
	private static final int MSG_RUN_OBJECT = 3;
	private static final int MSG_LOAD_INITIAL = 4;

	/**
	 * When true, setSize notifies on the calling thread instead of handing the work to the handler
	 * and waiting.
	 */
	private boolean mIsSyncModeSupported = false;
	private final MediaItem mData[];
	/**
	 * Per-slot data version of the cached item; -1 marks an empty slot, so any real item counts as
	 * changed.
	 */
	private final long mItemVersion[];
	/**
	 * Per-slot source version the slot was last filled under; a slot whose value differs from the
	 * current source version is stale.
	 */
	private final long mSetVersion[];
	/**
	 * Active window is the half-open range [mActiveStart, mActiveEnd) that get() serves; the
	 * content window is the wider cached range around it.
	 */
	private int mActiveStart = 0;
	private int mActiveEnd = 0;
	private int mContentStart = 0;
	private int mContentEnd = 0;
	/**
	 * Starts at -1 so the first reload always looks like a source change.
	 */
	private long mSourceVersion = -1;
	private int mSize = 0;
	protected final MediaSet mSource;
	private ReloadTask mReloadTask;
	private boolean mIsActive;
	private final Handler mMainHandler;

	private ModelListener mModelListener;
	private LoadingListener mLoadingListener;
	private MySourceListener mSourceListener = new MySourceListener();

	private long mVersion = 0;

	public AlbumDataAdapter(Lockable lock, MediaSet source, boolean isAsync) {
		mSource = source;
		mData = new MediaItem[DATA_CACHE_SIZE];
		mItemVersion = new long[DATA_CACHE_SIZE];
		mSetVersion = new long[DATA_CACHE_SIZE];
		Arrays.fill(mItemVersion, -1L);
		Arrays.fill(mSetVersion, -1L);

		// Callbacks run under the given lock; MSG_RUN_OBJECT carries the FutureTasks queued by
		// executeAndWait.
		mMainHandler = new SynchronizedHandler(lock) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case MSG_RUN_OBJECT:
					((Runnable) message.obj).run();
					break;
				case MSG_LOAD_INITIAL: {
					if (mLoadingListener != null) {
						mLoadingListener.onLoadingInitially();
					}
					break;
				}
				case MSG_LOAD_START: {
					if (mLoadingListener != null) {
						mLoadingListener.onLoadingStarted();
					}
					break;
				}
				case MSG_LOAD_FINISH: {
					if (mLoadingListener != null) {
						mLoadingListener.onLoadingFinished();
					}
					break;
				}
				}
			}
		};

		mIsSyncModeSupported = isAsync;
	}

	private static class UpdateInfo {
		public long version;
		public int reloadStart;
		public int reloadCount;
		public int size;
		public ArrayList<MediaItem> items;
	}

	/**
	 * Runs on the handler and reports each active position whose item changed.
	 */
	private class NotifyDirty implements Callable<Void> {
		private final ArrayList<Integer> mItems;

		public NotifyDirty(ArrayList<Integer> items) {
			mItems = items;
		}

		@Override
		public Void call() {
			for (int i : mItems) {
				notifyOnWindowContentChanged(i);
			}
			return null;
		}
	}

	private class MySourceListener implements ContentListener {
		@Override
		public void onContentDirty() {
			if (mReloadTask != null)
				mReloadTask.notifyDirty();
		}
	}

	/**
	 * Loops until terminated, doing one reload pass per iteration and sleeping when nothing is
	 * dirty.
	 */
	private class ReloadTask extends Thread {
		private volatile boolean mActive = true;
		private volatile boolean mDirty = true;
		private boolean mIsLoading = false;
		private MediaSet.Options mLoadingOptions = new MediaSet.Options();
		
		private boolean mHasBeenLoaded = false;

		private void updateLoading(boolean loading) {
			if (mIsLoading == loading)
				return;
			mIsLoading = loading;
			mMainHandler.sendEmptyMessage(loading ? MSG_LOAD_START : MSG_LOAD_FINISH);
		}

		@Override
		public void run() {
			boolean updateComplete = false;
			while (mActive) {
				synchronized (this) {
					// Sleeps only if no dirty signal arrived and the previous pass found nothing
					// left to load; notifyDirty and terminate wake it.
					if (mActive && !mDirty && updateComplete) {
						updateLoading(false);
						Utils.waitWithoutInterrupt(this);
						continue;
					}
				}
				// Cleared before reloading, so a dirty signal that arrives during this pass forces
				// one more pass.
				mDirty = false;
				updateLoading(true);

				long version;
				synchronized (mSource) {
					version = mSource.reload();
				}

				mVersion = version;

				// The item count is read again only when the source version changed.
				if (mSourceVersion != version) {
					int size = mSource.getMediaItemCount();
					if (mSize != size) setSize(size);
				}

				UpdateInfo info = getSyncUpdateInfo(version);
				// A null info means every content slot matches the source version and that version
				// is already recorded.
				updateComplete = info == null;
				if (updateComplete) {
					continue;
				} else {
				
					if (!mHasBeenLoaded) {
						// The first pass loads at most 24 items, overriding findDirty's count:
						// size 10 gives 10, size 500 gives 24.
						info.reloadCount = Math.min(info.size, INITIAL_RELOAD_COUNT);
					}
					synchronized (mSource) {
						info.items = mSource.getMediaItem(info.reloadStart,
								info.reloadCount, mLoadingOptions);
					}
					// syncUpdateContent runs here on the reload thread; only the change
					// notifications run on the handler, and this thread blocks until they finish.
					executeAndWait(new NotifyDirty(syncUpdateContent(info)));
					initialLoaded();
				}

			}
			updateLoading(false);
		}

		public synchronized void notifyDirty() {
			mDirty = true;
			notifyAll();
		}

		public synchronized void terminate() {
			mActive = false;
			// Also asks any fetch in progress with these options to cancel, so the thread can exit
			// sooner.
			mLoadingOptions.requestCancel();
			notifyAll();
		}
		
		private static final int INITIAL_RELOAD_COUNT = 24;
		/**
		 * Marks the first load of this task and notifies the loading listener.
		 * 
		 * @return true for the first-time load.
		 */
		private boolean initialLoaded() {
			boolean result = !mHasBeenLoaded;
			if (result) {
				mHasBeenLoaded = true;
				mMainHandler.sendEmptyMessage(MSG_LOAD_INITIAL);
			}
			return result;
		}
	}

	@Override
	public void resume() {
		// Calling resume twice does nothing; each resume starts a fresh ReloadTask.
		if (!mIsActive) {
			mIsActive = true;
			mSource.addContentListener(mSourceListener);
			mReloadTask = new ReloadTask();
			mReloadTask.start();
		}
	}

	@Override
	public void pause() {
		if (mIsActive) {
			if (mReloadTask != null) {
				// terminate only signals the thread and does not join it, so a pass already
				// running may still finish.
				mReloadTask.terminate();
				mReloadTask = null;
			}
			mSource.removeContentListener(mSourceListener);
			mIsActive = false;
		}
	}

	@Override
	public MediaItem get(int index) {
		if (!isActive(index)) {
			throw new IllegalArgumentException(String.format(
					"%s not in (%s, %s)", index, mActiveStart, mActiveEnd));
		}
		// Maps the position onto the ring, e.g. position 1234 reads slot 234.
		return mData[index % mData.length];
	}

	@Override
	public int getActiveStart() {
		return mActiveStart;
	}

	@Override
	public int getActiveEnd() {
		return mActiveEnd;
	}

	public boolean isActive(int index) {
		// Range is half-open; out-of-range positions are logged as well as reported.
		boolean result = index >= mActiveStart && index < mActiveEnd;
		if (!result) {
			Log.e(TAG, String.format("%s not in (%s, %s)", index, mActiveStart,
					mActiveEnd));
		}
		return result;
	}

	@Override
	public int size() {
		return mSize;
	}

	private class NotifySizeChanged implements Callable<Void> {
		private final int mSize;

		public NotifySizeChanged(int size) {
			mSize = size;
		}

		@Override
		public Void call() {
			notifySizedChanged(mSize);
			return null;
		}
	}

	private void setSize(int size) {
		if (mIsSyncModeSupported) {
			notifySizedChanged(size);
		} else {
			executeAndWait(new NotifySizeChanged(size));
		}
	}

	private void notifySizedChanged(int size) {
		mSize = size;

		if (mModelListener != null)
			mModelListener.onSizeChanged(mSize);

		// Clears slots at or past the new size: shrinking from 100 to 80 with content end 100
		// clears positions 80 to 99, then both window ends are trimmed to 80.
		final int cacheEnd = Math.max(mContentEnd, mActiveEnd);
		for (int i = mSize; i < cacheEnd; ++i) {
			clearSlot(i % DATA_CACHE_SIZE);
		}
		if (mContentEnd > mSize)
			mContentEnd = mSize;
		if (mActiveEnd > mSize)
			mActiveEnd = mSize;
	}

	private void clearSlot(int slotIndex) {
		mData[slotIndex] = null;
		mItemVersion[slotIndex] = -1L;
		mSetVersion[slotIndex] = -1L;
	}

	private void setContentWindow(int contentStart, int contentEnd) {
		if (contentStart == mContentStart && contentEnd == mContentEnd)
			return;
		int oldStart = mContentStart;
		int oldEnd = mContentEnd;
		synchronized (this) {
			mContentStart = contentStart;
			mContentEnd = contentEnd;
		}
		// Disjoint windows clear every old slot; overlapping ones clear only the old parts outside
		// the new range. Old [0,1000) to new [200,1200) clears positions 0 to 199 and nothing at
		// the end.
		if (contentStart >= oldEnd || oldStart >= contentEnd) {
			for (int i = oldStart, n = oldEnd; i < n; ++i) {
				clearSlot(i % DATA_CACHE_SIZE);
			}
		} else {
			for (int i = oldStart; i < contentStart; ++i) {
				clearSlot(i % DATA_CACHE_SIZE);
			}
			for (int i = contentEnd, n = oldEnd; i < n; ++i) {
				clearSlot(i % DATA_CACHE_SIZE);
			}
		}
		// Wakes the reload thread so the newly uncovered positions get loaded.
		if (mReloadTask != null)
			mReloadTask.notifyDirty();
	}

	// Centers the content window on the active window and moves it when the
	// active window leaves it or the center drifts by more than MIN_LOAD_COUNT.
	private void setActiveWindowInternal(int start, int end) {
		int size = mSize;
		// Callers must pass a range that fits inside both the cache and the current size.
		Utils.assertTrue(start <= end && end - start <= mData.length && end <= size,
				"start = %s, end = %s, length = %s, size = %s", start, end, mData.length, size);

		int length = mData.length;

		if (start == end)
			return;
		int center = (start + end) / 2;
		// With size 5000 and active [2000,2040), center 2020 gives content [1520,2520); with size
		// 300 the clamp pins the start to 0 and the end to 300.
		int contentStart = Utils.clamp(center - length / 2, 0, Math.max(0, size - length));
		int contentEnd = Math.min(contentStart + length, size);

		if (mContentStart > start || mContentEnd < end
				|| Math.abs(contentStart - mContentStart) > MIN_LOAD_COUNT) {
			setContentWindow(contentStart, contentEnd);
		}
	}

	@Override
	public synchronized void setActiveWindow(int start, int end) {
		if (start == mActiveStart && end == mActiveEnd)
			return;
		mActiveStart = start;
		mActiveEnd = end;
		setActiveWindowInternal(start, end);
	}

	@Override
	public void setModelListener(ModelListener listener) {
		mModelListener = listener;
	}

	@Override
	public void setLoadingListener(LoadingListener listener) {
		mLoadingListener = listener;
	}

	private void executeFirst(Runnable runnable) {
		mMainHandler.postAtFrontOfQueue(runnable);
	}

	/**
	 * Blocks until the handler runs the callable, so calling it on the handler thread would never
	 * return. An interrupt yields null, and an exception thrown by the callable is rethrown
	 * wrapped.
	 */
	private <T> T executeAndWait(Callable<T> callable) {
		FutureTask<T> task = new FutureTask<T>(callable);
		mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RUN_OBJECT, task));
		try {
			return task.get();
		} catch (InterruptedException e) {
			return null;
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	private UpdateInfo getSyncUpdateInfo(long version) {

		UpdateInfo info = new UpdateInfo();
		info.version = version;
		info.size = mSize;

		// Active positions are checked first so visible items load before off-screen ones.
		if (findDirty(info, version, mActiveStart, mActiveEnd)) {
			return info;
		}
		if (findDirty(info, version, mContentStart, mActiveStart)) {
			return info;
		}
		if (findDirty(info, version, mActiveEnd, mContentEnd)) {
			return info;
		}

		// The source changed but every slot is current; the empty info still makes
		// syncUpdateContent record the new version.
		if (mSourceVersion != version) {
			return info;
		}

		return null;
	}

	private boolean findDirty(UpdateInfo info, long version, int start, int end) {
		final long setVersion[] = mSetVersion;
		// A negative start is treated as nothing to load.
		if (start < 0)
			return false;
		for (int i = start; i < end; ++i) {
			int index = i % DATA_CACHE_SIZE;
			if (setVersion[index] != version) {
				info.reloadStart = i;
				// For range [100,300) with slot 150 stale, the reload starts at 150 with count
				// min(64, 150) = 64.
				info.reloadCount = Math.min(MAX_LOAD_COUNT, end - i);
				return true;
			}
		}
		return false;
	}

	private ArrayList<Integer> syncUpdateContent(UpdateInfo info) {
		mSourceVersion = info.version;
		if (mSize != info.size)
			setSize(info.size);
		ArrayList<MediaItem> items = info.items;
		ArrayList<Integer> dirtyItems = new ArrayList<Integer>();
		if (items == null) {
			Log.i(TAG, "syncUpdateContent. info.items is null. it may not have been loaded yet.");
			return dirtyItems;
		}
		// Clamped to the current content window, because the window may have moved while items
		// were being fetched.
		final int start = Math.max(info.reloadStart, mContentStart);
		final int end = Math.min(info.reloadStart + items.size(), mContentEnd);
		for (int i = start; i < end; ++i) {
			int index = i % DATA_CACHE_SIZE;
			mSetVersion[index] = info.version;
			MediaItem updateItem = items.get(i - info.reloadStart);
			if (updateItem == null) {
				// A null item ends the update; later slots keep their old set version and are
				// picked up by a later pass.
				return dirtyItems;
			}
			long itemVersion = updateItem.getDataVersion();
			// Unchanged items are skipped so they raise no change notification.
			if (mItemVersion[index] == itemVersion) {
				continue;
			}
			mItemVersion[index] = itemVersion;
			mData[index] = updateItem;
			// Only changes inside the active window are reported.
			if (i >= mActiveStart && i < mActiveEnd)
				dirtyItems.add(i);
		}
		return dirtyItems;
	}

	/**
	 * Notify the widget that refreshes its view.
	 */
	private void notifyOnWindowContentChanged(int index) {
		// Read into a local so a concurrent setModelListener cannot change the listener between
		// the null check and the call.
		ModelListener listener = mModelListener;
		if (listener != null)
			listener.onWindowContentChanged(index);
	}

	@Override
	public long getDataVersion() {
		// Written by the reload thread after each reload.
		return mVersion;
	}

	@Override
	public MediaObject getMediaObject(int index) {
		return get(index);
	}
}
