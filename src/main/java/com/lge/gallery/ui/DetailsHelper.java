/*
 * Builds a text block from a source's MediaDetails and shows it in one reusable AlertDialog. Call
 * reloadDetails before the first show, or the dialog opens with no text; later calls update an
 * open dialog in place. show creates the dialog once with a dismiss listener, so every way of
 * closing it (the OK button, back or hide) reaches the CloseListener. getLabel turns detail keys
 * into string resources, and format renders coordinates and file sizes.
 */
package com.lge.gallery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.Formatter;

import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.rc.R;
import com.lge.gallery.util.GalleryUtils;

import java.util.Map;

/**
 * The details of one item (MediaItem.getDetails()) in a dialog: one "label: value" line per
 * detail, in key order. Closing the dialog tells the close listener.
 */
public class DetailsHelper {

    public interface CloseListener {
        void onClose();
    }

    /** The items whose details are shown. */
    public interface DetailsSource {
        MediaDetails getDetails();

        int size();

        int findIndex(int indexHint);

        int getIndex();
    }

    private final Activity mActivity;
    private final DetailsSource mSource;
    private CloseListener mCloseListener;
    private AlertDialog mDialog;
    /**
     * Holds the last built text, so a dialog that show creates later still gets it.
     */
    private CharSequence mText;

    DetailsHelper(Activity activity, DetailsSource source) {
        mActivity = activity;
        mSource = source;
    }

    public void setCloseListener(CloseListener listener) {
        mCloseListener = listener;
    }

    /** Takes the details of the item at the hint; no details leave the text empty. */
    public void reloadDetails(int indexHint) {
        // The source is first moved to the hinted item so that getDetails reads that item.
        mSource.findIndex(indexHint);
        MediaDetails details = mSource.getDetails();
        StringBuilder text = new StringBuilder();
        if (details != null) {
            // Entries follow the iteration order of MediaDetails. A newline goes between lines but
            // not after the last one.
            for (Map.Entry<Integer, Object> detail : details) {
                if (text.length() > 0) text.append('\n');
                // For example, key 200 with the value /a/b.jpg gives the path label, then ": ",
                // then /a/b.jpg unchanged.
                text.append(getLabel(detail.getKey())).append(": ")
                        .append(format(detail.getKey(), detail.getValue()));
            }
        }
        mText = text;
        // An open dialog is updated directly, because the builder set its message only when it was
        // created.
        if (mDialog != null) mDialog.setMessage(mText);
    }

    public void show() {
        // The dialog is built once and reused, so later calls only show it again.
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.details)
                    .setMessage(mText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mCloseListener != null) mCloseListener.onClose();
                }
            });
        }
        // Showing a dialog that is already visible is skipped.
        if (!mDialog.isShowing()) mDialog.show();
    }

    public void hide() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    private String getLabel(int key) {
        switch (key) {
            case 1:
                return mActivity.getString(R.string.details_title);
            case 3:
                return mActivity.getString(R.string.details_date_taken);
            case 6:
                return mActivity.getString(R.string.details_mimetype);
            case 7:
                return mActivity.getString(R.string.details_location);
            // Keys 11 and 12 share the count label.
            case 11:
            case 12:
                return mActivity.getString(R.string.details_count);
            case 13:
                return mActivity.getString(R.string.details_resolution);
            case 15:
                return mActivity.getString(R.string.details_file_size);
            case 200:
                return mActivity.getString(R.string.details_path);
            // Keys with no label show their number, so unknown details still appear.
            default:
                return String.valueOf(key);
        }
    }

    private String format(int key, Object value) {
        // Any double array is read as latitude then longitude, whatever its key, so it needs at
        // least two elements.
        if (value instanceof double[]) {
            double[] latLong = (double[]) value;
            return GalleryUtils.formatLatitudeLongitude("%f, %f", latLong[0], latLong[1]);
        }
        // Only key 15 is formatted as a byte count. Other numbers print through String.valueOf.
        if (key == 15 && value instanceof Number) {
            return Formatter.formatFileSize(mActivity, ((Number) value).longValue());
        }
        // A null value prints as the text "null".
        return String.valueOf(value);
    }
}
