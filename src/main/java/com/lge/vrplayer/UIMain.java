package com.lge.vrplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lge.vrplayer.constants.UIConstants;

/**
 * The player's screen over the video: a status line with an indicator while connecting or
 * buffering, the playback error, the download-cancel popup and the retry-download dialog.
 */
public class UIMain {
    private final MediaView3DBase mActivity;
    private final View mIndicator;
    private final TextView mStatus;
    private AlertDialog mDownloadCancelPopup;
    /**
     * The start item whose indicator shows, or 0. An end item hides only its own start's.
     */
    private int mShownItem = 0;

    public UIMain(MediaView3DBase activity) {
        mActivity = activity;
        mIndicator = activity.findViewById(R.id.status_progress);
        mStatus = (TextView) activity.findViewById(R.id.status_text);
    }

    /**
     * Only the UI_PLAYERUI items below are drawn; others are ignored.
     */
    public void drawUI(int type, int item, Object arg) {
        if (type != UIConstants.UI_PLAYERUI) {
            return;
        }
        switch (item) {
            case UIConstants.PLAYERUI_CONNECTING_START:
                showStatus(item, R.string.vrplayer_connecting, true);
                break;
            case UIConstants.PLAYERUI_BUFFERING_START:
                showStatus(item, R.string.vrplayer_buffering, true);
                break;
            case UIConstants.PLAYERUI_CONNECTING_END:
                hideStatus(UIConstants.PLAYERUI_CONNECTING_START);
                break;
            case UIConstants.PLAYERUI_BUFFERING_END:
                hideStatus(UIConstants.PLAYERUI_BUFFERING_START);
                break;
            case UIConstants.PLAYERUI_ERROR:
                showStatus(item, R.string.vrplayer_play_error, false);
                break;
            default:
                break;
        }
    }

    private void showStatus(int item, int textId, boolean withIndicator) {
        mShownItem = item;
        mStatus.setText(textId);
        mStatus.setVisibility(View.VISIBLE);
        mIndicator.setVisibility(withIndicator ? View.VISIBLE : View.GONE);
    }

    private void hideStatus(int startItem) {
        if (mShownItem == startItem) {
            mShownItem = 0;
            mStatus.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Its cancel button cancels the download; closing it otherwise leaves the download running.
     */
    public void showDownloadCancelPopup() {
        dismissDownloadCancelPopup();
        mDownloadCancelPopup = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.vrplayer_downloading)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.cancelDownload();
                    }
                })
                .show();
    }

    public void dismissDownloadCancelPopup() {
        if (mDownloadCancelPopup != null) {
            mDownloadCancelPopup.dismiss();
            mDownloadCancelPopup = null;
        }
    }

    public void showRetryDownload() {
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.vrplayer_download_failed)
                .setPositiveButton(R.string.vrplayer_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.startDownload();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
