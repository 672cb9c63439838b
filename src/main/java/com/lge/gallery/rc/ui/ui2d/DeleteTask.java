/*
 * Deletes a list of media items in the background behind a horizontal progress dialog with a
 * Cancel button. It then reports the deleted items to a DeleteListener and shows a toast for done,
 * canceled or failed. In MODE_OSC each item is deleted through OscController by its content URI;
 * in any other mode its row is removed from the MediaStore image or video table by file path, and
 * the file is then deleted from disk. Items run in list order, the first failure stops the loop,
 * and a cancel takes effect before the next item.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.connection.OscController;
import com.lge.gallery.data.osc.connection.OscException;
import com.lge.gallery.data.osc.connection.OscIOException;
import com.lge.gallery.rc.R;

import java.io.File;
import java.util.ArrayList;

public class DeleteTask extends AsyncTask<Void, Integer, Integer> {

	private static final String TAG = "DeleteTask";

	public static final int MODE_OSC = 1;
	public static final int MODE_LOCAL = 2;

	/**
	 * Result codes passed from doInBackground to onPostExecute.
	 */
	private static final int RESULT_DONE = 0;
	private static final int RESULT_CANCEL = 1;
	private static final int RESULT_ERROR = 2;

	private ArrayList<MediaItem> mDeleteItems;
	/**
	 * Parallel to mDeleteItems: entry i is the position of item i, read when that item is
	 * recorded.
	 */
	private ArrayList<Integer> mDeletePosition;
	private boolean mIsSeletedItems;

	private SimpleProgressDialog mProgressDialog;
	private Context mContext;
	private DeleteListener mListener;
	private ArrayList<DeletedInfo> mDeletedInfos;
	/**
	 * Set on the UI thread by the Cancel button or cancelTask and read by the worker between
	 * items, hence volatile.
	 */
	private volatile boolean mIsCancelDelete = false;
	private int mMode;
	private MediaSet mMediaSet;

	public DeleteTask(Context context, ArrayList<MediaItem> items,
			ArrayList<Integer> position, MediaSet mediaSet, int mode,
			DeleteListener listener, boolean isSeletedItems) {
		mContext = context;
		mDeleteItems = items;
		mMediaSet = mediaSet;
		mMode = mode;
		mListener = listener;
		mDeletePosition = position;
		mIsSeletedItems = isSeletedItems;
		mDeletedInfos = new ArrayList<DeletedInfo>();
	}

	/**
	 * The item being deleted still finishes; the loop stops before the next one and the result is
	 * RESULT_CANCEL.
	 */
	public void cancelTask() {
		mIsCancelDelete = true;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new SimpleProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(mContext
				.getString(R.string.sp_deleting_NORMAL));
		// Both built-in counters are hidden because the message itself shows the count.
		mProgressDialog.setProgressNumberFormat(null);
		mProgressDialog.setProgressPercentFormat(null);
		mProgressDialog.setCancelable(false);
		// The maximum is the item count, so progress i+1 fills the bar at the last item.
		mProgressDialog.setMax(mDeleteItems.size());
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext
				.getString(R.string.sp_cancel_uppercase_SHORT),
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsCancelDelete = true;
					}
				});
		mProgressDialog.show();
	}

	@Override
	protected Integer doInBackground(Void[] params) {
		int length = mDeleteItems.size();
		// Holds the media set's monitor for the whole loop, so code synchronized on the same set
		// waits until deletion ends.
		synchronized (mMediaSet) {
			for (int i = 0; i < length && !mIsCancelDelete; i++) {
				// Published before the item is deleted: for 10 items, the third shows (3/10) while
				// it is being removed.
				publishProgress(i + 1);
				if (mMode == MODE_OSC) {
					try {
						OscController.getInstance(mContext)
								.delete(new String[] { mDeleteItems.get(i)
										.getContentUri().toString() });
					} catch (OscException e) {
						e.printStackTrace();
						// An OSC failure ends the task at once; items deleted before it stay
						// recorded.
						return RESULT_ERROR;
					} catch (OscIOException e) {
						e.printStackTrace();
						return RESULT_ERROR;
					}
				} else {
					Uri baseUri;
					// Video items go through the video table and every other type through the
					// images table, matched by file path.
					if (mDeleteItems.get(i).getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
						baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else {
						baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					}
					int deleteCount = mContext.getContentResolver()
							.delete(baseUri,
									MediaStore.Files.FileColumns.DATA + "=?",
									new String[] { mDeleteItems.get(i)
											.getFilePath() });

					// No matching row counts as a failure and stops the task before the file is
					// touched.
					if (deleteCount == 0) {
						return RESULT_ERROR;
					}

					File file = new File(mDeleteItems.get(i).getFilePath());
					// A false result is not treated as a failure; the row is already gone and the
					// success is logged either way.
					if (file.delete()) {
						Log.d(TAG,
								"Force deleted file. filepath:"
										+ mDeleteItems.get(i).getFilePath());
					}
					Log.d(TAG,
							"Success delete = "
									+ mDeleteItems.get(i).getFilePath());
				}
				// Recorded only after the item was removed, so the list holds just the items
				// actually deleted.
				mDeletedInfos.add(new DeletedInfo(mDeletePosition.get(i),
						mDeleteItems.get(i).getPath()));
			}
		}
		// A cancel that arrives after the last item still reports RESULT_CANCEL.
		return mIsCancelDelete ? RESULT_CANCEL : RESULT_DONE;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		dismissDialogSiliently(mProgressDialog);
		if (mListener != null) {
			// Called for every result, so the listener also hears of partial deletions after a
			// cancel or an error.
			mListener.onCompleteDelete(mDeletedInfos);
		}
		switch (result) {
		case RESULT_DONE:
			if (mIsSeletedItems) {
				Toast.makeText(mContext, R.string.sp_deleted_select_file_NORMAL,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, R.string.sp_deleted_file_NORMAL,
						Toast.LENGTH_LONG).show();
			}
			break;
		case RESULT_CANCEL:
			Toast.makeText(mContext, R.string.sp_canceled_NORMAL,
					Toast.LENGTH_LONG).show();
			break;
		case RESULT_ERROR:
			Toast.makeText(mContext, R.string.sp_request_failed_NORMAL,
					Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * An IllegalArgumentException from dismiss is logged and ignored, so the listener and toast
	 * still run.
	 */
	private void dismissDialogSiliently(DialogInterface dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.d(TAG,
						"ignore IllegalArgumentException when dismissing dialog, "
								+ e.getMessage());
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		mProgressDialog.setMessage(mContext
				.getString(R.string.sp_deleting_NORMAL)
				+ "("
				+ values[0]
				+ "/"
				+ mDeleteItems.size() + ")");
		mProgressDialog.setProgress(values[0]);
	}

	public interface TaskListener {
		public void onCreateTask(DeleteTask task);
	}

	public interface DeleteListener {
		public void onCompleteDelete(ArrayList<DeletedInfo> deletedInfo);
	}

	public class DeletedInfo implements Comparable<DeletedInfo> {

		public int position;
		public Path path;

		public DeletedInfo(int position, Path path) {
			this.position = position;
			this.path = path;
		}

		/**
		 * Orders DeletedInfo by ascending position.
		 */
		public int compareTo(DeletedInfo another) {
			return position - another.position;
		}
	}
}
