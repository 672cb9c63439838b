/*
 * Builds share intents from media items or URIs and opens the system chooser. The media-store path
 * uses each item's content URI. The camera path looks up each downloaded file's URI and sends
 * files that exist but have none through a ScanningWaitDialog, sharing once the scan hands back
 * their URIs. Both paths take the MIME type from a single item's own type or from the OR of the
 * media types, then hand off to the URI overload.
 */
package com.lge.gallery.rc.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.rc.ui.ui2d.ScanningWaitDialog;
import com.lge.gallery.util.GalleryUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Opens the share chooser for media items or content URIs: ACTION_SEND for one file,
 * ACTION_SEND_MULTIPLE for more, with read permission granted to the chosen app.
 */
public class ShareHelper {

    private ShareHelper() {
    }

    /** Shares items that are in the phone's media store (phone tab). */
    public static void startShareChooser(ArrayList<MediaItem> items, Activity activity,
            String title) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        int mediaTypes = 0;
        for (MediaItem item : items) {
            uris.add(item.getContentUri());
            // Media type bits are ORed, so a mix of images and videos matches neither case in
            // getMimeTypeForShare.
            mediaTypes |= item.getMediaType();
        }
        startShareChooser(uris, getMimeType(items, mediaTypes), activity, title);
    }

    /**
     * Shares the downloaded copies of camera items. Files not yet in the media store are scanned
     * first, behind a wait dialog.
     */
    public static void startShareChooserWithConvertUri(ArrayList<MediaItem> items,
            final Activity activity, final String title) {
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        ArrayList<String> notScanned = new ArrayList<String>();
        int mediaTypes = 0;
        for (MediaItem item : items) {
            String path = item.getDownloadedFilePath();
            boolean image = item.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE;
            Uri uri = GalleryUtils.getDownloadedFileUri(activity.getContentResolver(), path, image);
            // A file with no URI goes to the scan list if it exists on disk.
            if (uri != null) {
                uris.add(uri);
            } else if (path != null && new File(path).exists()) {
                notScanned.add(path);
            } else {
                // Items with neither a URI nor a file on disk are left out and add nothing to
                // mediaTypes.
                continue;
            }
            mediaTypes |= item.getMediaType();
        }
        // items.size() still counts skipped items, so with a single skipped item its own MIME type
        // is used, uris stays empty and no chooser opens.
        final String mimeType = getMimeType(items, mediaTypes);
        if (notScanned.isEmpty()) {
            startShareChooser(uris, mimeType, activity, title);
            return;
        }
        new ScanningWaitDialog(activity, notScanned, new ScanningWaitDialog.OnScanFinishedListener() {
            @Override
            public void onScanFinished(ArrayList<Uri> scanned) {
                // Scanned URIs are appended after the ones found directly, so the share order can
                // differ from the item order.
                uris.addAll(scanned);
                startShareChooser(uris, mimeType, activity, title);
            }
        }).show();
    }

    public static void startShareChooser(ArrayList<Uri> uris, String mimeType, Activity activity,
            String title) {
        // With nothing to share, no chooser opens.
        if (uris == null || uris.isEmpty()) return;
        Intent intent;
        // One URI goes as a single EXTRA_STREAM parcelable and more as a parcelable list, matching
        // what ACTION_SEND and ACTION_SEND_MULTIPLE receivers read.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        // Lets the chosen app read the shared content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /** The MIME type for an OR of media types: 2 images, 4 videos, both any file. */
    public static String getMimeTypeForShare(int mediaTypes) {
        // An image alone matches the first case, while an image and a video OR to a value that
        // matches neither case and falls to the wildcard type.
        switch (mediaTypes) {
            case MediaObject.MEDIA_TYPE_IMAGE:
                return "image/*";
            case MediaObject.MEDIA_TYPE_VIDEO:
                return "video/*";
            default:
                return "*/*";
        }
    }

    private static String getMimeType(ArrayList<MediaItem> items, int mediaTypes) {
        // A single item's own MIME type is used when present; a null one falls back to the
        // media-type switch.
        if (items.size() == 1 && items.get(0).getMimeType() != null) {
            return items.get(0).getMimeType();
        }
        return getMimeTypeForShare(mediaTypes);
    }
}
