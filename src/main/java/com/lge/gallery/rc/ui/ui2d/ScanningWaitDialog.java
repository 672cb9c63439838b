/*
 * Shows a spinner that cannot be cancelled while files go to the media scanner one at a time. Once
 * scanning stops, it dismisses itself and reports the collected content Uris. show() starts the
 * chain. Each scan's completion posts the next MSG_SCAN_FILE, so the scans run in sequence on the
 * handler's looper. A missing Uri or a mismatched path ends the chain early, and only the Uris
 * gathered so far are reported.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lge.gallery.rc.R;

import java.util.ArrayList;

public class ScanningWaitDialog extends ProgressDialog {
    public interface OnScanFinishedListener {
        void onScanFinished(ArrayList<Uri> uris);
    }

    private static final String TAG = "ScanningWaitDialog";
    private static final int MSG_SCAN_FILE = 1;
    private static final int MSG_DISMISS_DIALOG = 2;

    private final Handler mHandler;
    private OnScanFinishedListener mListener;
    /**
     * Each scan removes the head of this list, so the list passed to the constructor is emptied as
     * scanning proceeds.
     */
    private ArrayList<String> mFiles;
    private ArrayList<Uri> mUris;

    public ScanningWaitDialog(Context context, ArrayList<String> files, OnScanFinishedListener listener) {
        this(context, R.style.LoadingDialog, files, listener);
    }

    public ScanningWaitDialog(Context context, int theme, ArrayList<String> files, OnScanFinishedListener listener) {
        super(context, theme);

        mFiles = files;
        mUris = new ArrayList<Uri>();
        mListener = listener;
        // Created with no looper argument, so messages run on the thread that constructed the
        // dialog.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case MSG_SCAN_FILE:
                        // A null or empty list goes straight to dismissal, which reports an empty
                        // Uri list.
                        if(mFiles == null || mFiles.isEmpty()) {
                            mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                        } else {
                            final String file = mFiles.remove(0);
                            Log.d(TAG, "scanFile, path = [" + file + "]");

                            MediaScannerConnection.scanFile(getContext(), new String[]{file}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.d(TAG, "onScanCompleted, path = [" + path + "], uri = [" + uri + "]");
                                        // A scan counts only when it returned a Uri for the exact
                                        // path requested. Otherwise the remaining files are
                                        // skipped.
                                        if (uri != null && file.equals(path)) {
                                            mUris.add(uri);
                                            mHandler.sendEmptyMessage(MSG_SCAN_FILE);
                                        } else {
                                            mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                                        }
                                    }
                                });
                        }
                        break;
                    case MSG_DISMISS_DIALOG:
                        dismiss();
                        // The listener receives the same mUris list this dialog filled, not a
                        // copy.
                        final OnScanFinishedListener listener = mListener;
                        if(listener != null) {
                            listener.onScanFinished(mUris);
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void show() {
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        super.show();
        // Called after super.show() so the loader layout replaces the content the dialog built
        // when shown.
        setContentView(R.layout.loader);
        mHandler.sendEmptyMessage(MSG_SCAN_FILE);
    }
}
