/*
 * Callbacks for the start, progress, completion, cancellation and failure of a batch download.
 */
package com.lge.gallery.data.osc.connection.listener;

import com.lge.gallery.data.core.MediaItem;

import java.util.ArrayList;

/**
 * Told by OscDownloadService how a download goes. dialogType is ERROR_NORMAL (0, retry offered)
 * or ERROR_FULL_MEMORY (1).
 */
public interface OscDownloadServiceListener {
    void onStartDownload(int count);

    void onCompleteDownload(boolean isForeground);

    void onScanComplete(String path);

    void onProgress(int progress, int completeCount, int total);

    void onCancel();

    /**
     * retryItems are the items to download again if the user picks retry.
     */
    void onException(Exception e, ArrayList<MediaItem> retryItems, int dialogType);
}
