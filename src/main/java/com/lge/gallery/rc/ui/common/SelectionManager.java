/*
 * Tracks which media items and list positions are selected while a selection mode (download, share
 * or delete) is active, and tells a SelectionListener of each change. Single taps go through
 * selectItem, which toggles one item. selectAll starts a SelectionTask that walks the whole
 * MediaSet in batches on a background thread and adds every item the current mode allows. The item
 * and position lists are shared between the UI thread and that task, so writes to them are guarded
 * by the manager's own monitor. startSelectionMode must run first because it creates both lists,
 * and deSelectAll and leaveSelectionMode cancel any running task before clearing them.
 */
package com.lge.gallery.rc.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.lge.gallery.custom.StitchingManagerWrapper;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.rc.R;

import java.util.ArrayList;

public class SelectionManager {

	private static final String TAG = "SelectionManager";

	/**
	 * Stored by startSelectionMode; the mode decides which items selectAll skips and which toast
	 * follows it.
	 */
	public static final int MODE_DOWNLOAD = 0;
	public static final int MODE_SHARE = 1;
	public static final int MODE_DELETE = 2;

	/**
	 * A select-all that shows a spinner keeps it up for at least this long, so the dialog does not
	 * just flash.
	 */
	private static final int MIN_SLEEP_TIME_FOR_PROGRESS = 500; // in millisecond
	/**
	 * Select-all shows a spinner only when at least this many items remain to add; this limit
	 * applies when mIsInternal is true, and the smaller one below applies otherwise.
	 */
	private static final int MAX_SELECTED_FOR_PROGRESS = 100;
	private static final int MAX_SELECTED_FOR_PROGRESS_DEVICE = 10;

	public interface SelectionListener {
		public void onSelect(boolean selected, int totalSelected);

		public void onSelectAll(ArrayList<Integer> notifyPosition);

		public void onDeselectAll();
	};

	public interface SelectionTaskListener {
		public void onTaskCompleted(ArrayList<Integer> notifyPosition);
	};

	private SelectionListener mSelectionListener;
	/**
	 * Parallel to mSelectedPosition, since each selection adds one item and one position. Both
	 * lists are null until startSelectionMode runs.
	 */
	private ArrayList<MediaItem> mSelectedItems;
	private ArrayList<Integer> mSelectedPosition;
	private boolean mIsSelectionMode;
	private int mMode;
	Activity mActivity;
	/**
	 * When true, share mode accepts items that are not downloaded and select-all uses the larger
	 * progress threshold.
	 */
	private boolean mIsInternal;

	public SelectionManager(Activity activity, SelectionListener listener,
			boolean isInternal) {
		mActivity = activity;
		mSelectionListener = listener;
		mIsInternal = isInternal;
	}

	public void notifyDirty() {
	}

	/**
	 * The running select-all task, kept so stopTask can cancel it.
	 */
	private SelectionTask mTask = null;

	/**
	 * Adds every allowed item of a MediaSet to the selection off the UI thread, records the newly
	 * added positions, and counts downloaded items to pick a closing toast.
	 */
	public class SelectionTask extends AsyncTask<MediaSet, Integer, Boolean> {
		private ProgressDialog mDialog;
		private SelectionTaskListener mListener = null;
		/**
		 * Only the positions added by this run, handed to the listener so just those rows need
		 * redrawing.
		 */
		private ArrayList<Integer> mNotifyPosition;
		protected boolean mShowDialog;
		/**
		 * Item count of the whole set, compared with mDownloadItemCount to choose the toast.
		 */
		private int mTotalItemCount;
		private int mDownloadItemCount;

		public SelectionTask(boolean showDialog, int itemCounts,
				SelectionTaskListener listener) {
			mShowDialog = showDialog;
			mListener = listener;
			mNotifyPosition = new ArrayList<Integer>();
			mTotalItemCount = itemCounts;
			mDownloadItemCount = 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The listener and toast follow only a run that had a MediaSet to walk; a cancelled
			// run never reaches here.
			if (result == true) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}

				if (mListener != null) {
					mListener.onTaskCompleted(mNotifyPosition);
				}
				int resId = getExceptionMessageResId();
				if (resId > 0) {
					Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * A cancelled task gets no onPostExecute, so its dialog is dismissed here.
		 */
		@Override
		protected void onCancelled() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}

		/**
		 * Returns 0 when no toast is needed. Example: in download mode, 8 of 8 items downloaded
		 * gives the all-downloaded message and 3 of 8 gives the some-downloaded one. In share mode
		 * with mIsInternal false, 0 of 8 gives the nothing-to-share message and 3 of 8 the partial
		 * one.
		 */
		private int getExceptionMessageResId() {
			int resId = 0;
			if (SelectionManager.this.mMode == MODE_DOWNLOAD) {
				if (mDownloadItemCount == mTotalItemCount)
					resId = R.string.sp_already_downloaded_all_NORMAL;
				else if (mDownloadItemCount > 0) {
					resId = R.string.sp_some_files_already_downloaded_NORMAL;
				}
			}
			if (SelectionManager.this.mMode == MODE_SHARE && !mIsInternal) {
				if (mDownloadItemCount == 0) {
					resId = R.string.sp_all_files_not_downloaded_to_share_NORMAL;
				} else if (mDownloadItemCount < mTotalItemCount) {
					resId = R.string.sp_some_files_not_downloaded_NORMAL;
				}
			}
			return resId;
		}

		@Override
		protected void onPreExecute() {
			if (mShowDialog) {
				mDialog = new ProgressDialog(mActivity,
						R.style.LoadingDialog);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setCancelable(false);
				mDialog.show();
				mDialog.setContentView(R.layout.loader);
			}
		}

		@Override
		protected Boolean doInBackground(MediaSet... params) {
			if (params.length == 0 || params[0] == null) {
				return false;
			}
			// Reset because isExcludingItem increments it for every downloaded item met during the
			// walk.
			this.mDownloadItemCount = 0;
			long startTime = SystemClock.uptimeMillis();
			Log.d(TAG,
					"[SelectAllTask] start doInBackground - "
							+ startTime);
			MediaSet mediaSet = params[0];

			int totalCount = mediaSet.getMediaItemCount();
			int fetchCount = mediaSet.getMediaItemBatchFetchCount();

			int counter = 0;
			int totalCounter = 0;
			ArrayList<MediaItem> list = null;
			// Takes the same monitor as selectItem and the clearing blocks, so the lists are not
			// changed during the walk.
			synchronized (SelectionManager.this) {
				while (counter < totalCount) {
					if (isCancelled()) {
						break;
					}

					// Trims the last batch: with 120 items and a batch size of 50, the fetches are
					// 50, 50 and 20.
					fetchCount = Math.min(totalCount - counter, fetchCount);
					list = mediaSet.getMediaItem(counter, fetchCount);

					for (MediaItem mediaItem : list) {
						if (mSelectedItems == null) {
							break;
						}
						if (isCancelled()) {
							break;
						}
						// Skipped items still take a position number, so totalCounter stays the
						// item's index in the set.
						if (isExcludingItem(mediaItem)) {
							totalCounter++;
							continue;
						}
						// Items already selected by hand are neither added again nor reported.
						if (!mSelectedItems.contains(mediaItem)) {
							mSelectedItems.add(mediaItem);
							mSelectedPosition.add(totalCounter);
							mNotifyPosition.add(totalCounter);
						}
						++totalCounter;
					}
					counter += fetchCount;
				}
			}
			long runTime = SystemClock.uptimeMillis() - startTime;
			Log.d(TAG,
					"[SelectAllTask] end doInBackground - " + runTime);
			try {
				// Example: a 120 ms walk with the spinner shown sleeps 380 ms more.
				if (mShowDialog
						&& SelectionManager.MIN_SLEEP_TIME_FOR_PROGRESS > runTime) {
					Thread.sleep(SelectionManager.MIN_SLEEP_TIME_FOR_PROGRESS
							- runTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		/**
		 * True means the item may not be selected, and a null item is always excluded. In download
		 * mode an item is excluded once downloaded, or if it is not stitched and the stitching
		 * manager does not support its size. In share mode it is excluded when not downloaded,
		 * unless mIsInternal is true. Every other case is selectable. Downloaded items are counted
		 * whatever the mode.
		 */
		private boolean isExcludingItem(MediaItem item) {
			boolean result = true;
			if (item != null) {
				boolean isDownloaded = item.isDownloaded();
				if (isDownloaded) {
					this.mDownloadItemCount++;
				}
				// for Download
				if (SelectionManager.this.mMode == MODE_DOWNLOAD
						&& (isDownloaded || (item.isNotStitched() && !StitchingManagerWrapper
								.getStitchingManager()
								.isStitchingSupportedItem(item.getWidth(), item.getHeight(), 0)))) {
					result = true;
				}
				// for Share
				else if (SelectionManager.this.mMode == MODE_SHARE) {
					result = !isDownloaded && !mIsInternal;
				} else {
					result = false;
				}
			}
			return result;
		}
	};

	/**
	 * Precondition: startSelectionMode has run, because the size of mSelectedItems is read here.
	 */
	public void selectAll(MediaSet mediaSet) {
		int targetItemCount = mediaSet.getMediaItemCount()
				- mSelectedItems.size();
		int maxCount = MAX_SELECTED_FOR_PROGRESS_DEVICE;
		if (mIsInternal) {
			maxCount = MAX_SELECTED_FOR_PROGRESS;
		}
		// Example: with mIsInternal false, 25 items with 20 already selected leaves 5, which is
		// below 10, so no spinner is shown.
		boolean needProgress = (targetItemCount < maxCount) ? false : true;
		// The listener runs on the UI thread after the walk and reports the new total and the
		// added positions.
		mTask = new SelectionTask(needProgress, mediaSet.getMediaItemCount(),
				new SelectionTaskListener() {
					@Override
					public void onTaskCompleted(ArrayList<Integer> notifyPositions) {
						mSelectionListener.onSelect(true,
								mSelectedItems.size());
						mSelectionListener.onSelectAll(notifyPositions);

					}
				});
		mTask.execute(mediaSet);
	}

	/**
	 * Like leaveSelectionMode, this cancels a running select-all task before the lists are
	 * cleared.
	 */
	public void deSelectAll() {
		stopTask();
		synchronized (this) {
			mSelectedItems.clear();
			mSelectedPosition.clear();
		}
		mSelectionListener.onSelect(false, mSelectedItems.size());
		mSelectionListener.onDeselectAll();
	}

	/**
	 * Returns the live list rather than a copy, so it changes with later selections.
	 */
	public ArrayList<MediaItem> getSelectedItems() {
		return mSelectedItems;
	}

	public ArrayList<Integer> getSelectedPositions() {
		return mSelectedPosition;
	}

	public void leaveSelectionMode() {
		Log.d(TAG, "leaveSelectionMode");
		stopTask();
		synchronized (this) {
			mSelectedItems.clear();
			mSelectedPosition.clear();
		}
		mIsSelectionMode = false;
	}

	public int getSelectionMode() {
		return mMode;
	}

	/**
	 * Creates fresh lists, dropping any earlier selection without notifying the listener.
	 */
	public void startSelectionMode(int mode) {
		Log.d(TAG, "startSelectionMode");
		mSelectedItems = new ArrayList<MediaItem>();
		mSelectedPosition = new ArrayList<Integer>();
		mMode = mode;
		mIsSelectionMode = true;
	}

	/**
	 * Toggles the item: returns true if it was added and false if it was removed, and reports the
	 * new count either way.
	 */
	public synchronized boolean selectItem(MediaItem item, int position) {
		boolean ret = true;
		if (mSelectedItems.contains(item)) {
			ret = false;
			mSelectedItems.remove(item);
			// The cast makes remove match the position value instead of treating it as a list
			// index.
			mSelectedPosition.remove((Integer) position);
		} else {
			mSelectedItems.add(item);
			mSelectedPosition.add(position);
		}

		mSelectionListener.onSelect(ret, mSelectedItems.size());
		return ret;
	}

	public boolean isSelectionMode() {
		return mIsSelectionMode;
	}

	/**
	 * Returns false before startSelectionMode, when the list does not exist yet.
	 */
	public boolean isSelectedPosition(int position) {
		return mSelectedPosition == null ? false : mSelectedPosition
				.contains(position);
	}

	public boolean isSelectedItem(MediaItem item) {
		return mSelectedItems == null ? false : mSelectedItems.contains(item);
	}

	/**
	 * cancel(true) also interrupts the worker, and the walk checks isCancelled between items and
	 * between batches.
	 */
	private void stopTask() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}
}
