/*
 * Holds the fixed device, album and app names, maps the screens' numeric ids to string and icon
 * resources, and creates one StitchingEngine on first use to serve as the IStitchingManager.
 * getString and getSpannedString both look their id up in STRING_IDS; the second one also formats
 * the args into the text and parses the result as HTML.
 */
package com.lge.gallery.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.lge.gallery.custom.stitching.IStitchingManager;
import com.lge.gallery.rc.R;
import com.lge.stitching.StitchingEngine;

/**
 * The texts, icons and names of the camera model, and its stitching engine. The ids of
 * getString and getSpannedString, and of getDrawableResId, are the numbers the screens use.
 */
public class CustomConfiguration {
    private static final String DEVICE_NAME = "OSCCAM";
    private static final String ALBUM_NAME = "360 Camera";
    private static final String APP_NAME = "CameraManager";

    /**
     * The position in this array is the screen id: id 2 is the camera name and id 12 the
     * download-started text, while ids 0 and 1 map to no string; an id past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] STRING_IDS = {
            0, 0,
            R.string.osc_camera_name,
            R.string.osc_not_connected,
            R.string.osc_no_storage,
            R.string.osc_storage_removed,
            R.string.osc_download_progress,
            R.string.osc_download_paused_multi,
            R.string.osc_download_percent,
            R.string.osc_download_paused_single,
            R.string.osc_delete_multi,
            R.string.osc_delete_single,
            R.string.osc_download_started,
    };

    private IStitchingManager mStitchingManager;

    /**
     * The start of the camera's Wi-Fi SSID, which ends in ".OSC".
     */
    public String getSupportedDeviceName() {
        return DEVICE_NAME;
    }

    public String getLocalStorageAlbumName() {
        return ALBUM_NAME;
    }

    public String getAppName() {
        return APP_NAME;
    }

    public String getString(Context context, int id) {
        return context.getString(STRING_IDS[id]);
    }

    public Spanned getSpannedString(Context context, int id, Object... args) {
        // Formatting happens before Html.fromHtml, so any markup inside args is parsed together
        // with the resource's own markup.
        return Html.fromHtml(context.getString(STRING_IDS[id], args));
    }

    /**
     * 1 is the camera tab's icon, 2 the same when the tab is selected.
     */
    public int getDrawableResId(int id) {
        // Every id other than 2 gets the normal icon, not only id 1.
        return id == 2 ? R.drawable.ic_devicetab_camera_focused
                : R.drawable.ic_devicetab_camera_normal;
    }

    /**
     * Synchronized so that concurrent first calls end up sharing one engine instance.
     */
    public synchronized IStitchingManager getStitchingManager() {
        if (mStitchingManager == null) {
            mStitchingManager = new StitchingEngine();
        }
        return mStitchingManager;
    }
}
