/*
 * Sends usage events as broadcasts. log builds one intent with a fixed action carrying the app's
 * package name, the app name from the custom configuration, a feature name prefixed with that app
 * name, and a free extend text. It sends the intent through the given context and mirrors it to
 * logcat. The public constants are the feature and extend values callers pass in.
 */
package com.lge.gallery.rc.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.gallery.custom.ConfigFactory;

public class MltHelper {

    private static final String TAG = "MltHelper";

    /**
     * Extra keys of the broadcast; a receiver reads the four values under these names.
     */
    private static final String KEY_PACKAGE_NAME = "pkg_name";
    private static final String KEY_APP_NAME = "app_name";
    private static final String KEY_FEATURE_NAME = "feature_name";
    private static final String KEY_EXTEND_TEXT_NAME = "extend_text";

    private static final String INTENT_ACTION_LBD_LOG
            = "com.lge.mlt.service.intent.action.APPEND_USER_LOG";

    // feature name define
    public static final String FEATURE_MYDEVICETAB_THUMBNAILVIEW =
            "MyDeviceTabThumbnailView";
    public static final String FEATURE_MYDEVICETAB_DETAILVIEW =
            "MyDeviceTabDetailView";
    public static final String FEATURE_MYDEVICETAB_THUMBNAILVIEW_OVERFLOW_MENU =
            "MyDeviceTabThumbnailViewOverflowMenu";
    public static final String FEATURE_MYDEVICETAB_DETAILVIEW_OVERFLOW_MENU =
            "MyDeviceTabDetailViewOverflowMenu";
    public static final String FEATURE_MYDEVICETAB_THUMBNAILVIEW_CONTEXT_MENU =
            "MyDeviceTabThumbnailViewContextMenu";
    public static final String FEATURE_CAMERADEVICETAB_THUMBNAILVIEW =
            "CameraDeviceTabThumbnailView";
    public static final String FEATURE_CAMERADEVICETAB_DETAILVIEW =
            "CameraDeviceTabDetailView";
    public static final String FEATURE_CAMERADEVICETAB_THUMBNAILVIEW_OVERFLOW_MENU =
            "CameraDeviceTabThumbnailViewOverflowMenu";
    public static final String FEATURE_CAMERADEVICETAB_DETAILVIEW_OVERFLOW_MENU =
            "CameraDeviceTabDetailViewOverflowMenu";
    public static final String FEATURE_CAMERADEVICETAB_THUMBNAILVIEW_CONTEXT_MENU =
            "CameraDeviceTabThumbnailViewContextMenu";
    /**
     * Feature used by MediaViewHelper.logMlt for every play event, paired with one of the
     * EXTEND_PLAY values below.
     */
    public static final String FEATURE_PLAY_CONTENTS =
            "PlayContents";

    // extend_text define
    public static final String EXTEND_FROM_THUMBNAILVIEW =
            "ThumbnailView";
    public static final String EXTEND_FROM_CAMERA = "Camera";


    public static final String EXTEND_MENU_EDIT = "Edit";
    public static final String EXTEND_MENU_SHARE = "Share";
    public static final String EXTEND_MENU_DELETE = "Delete";
    public static final String EXTEND_MENU_DETAILS = "Details";
    public static final String EXTEND_MENU_CAMERA = "Switch to Camera";
    public static final String EXTEND_MENU_DOWNLOAD = "Download";

    /**
     * Extend texts that tell apart the three kinds of played content MediaViewHelper logs.
     */
    public static final String EXTEND_PLAY_360_IMAGE = "360 VR Image";
    public static final String EXTEND_PLAY_360_VIDEO = "360 VR Video";
    public static final String EXTEND_PLAY_2D_VIDEO = "2D Video";

    public static void log(Context context, String featureName, String extendName) {
        // A null context sends nothing and writes no log line.
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        String appName = ConfigFactory.getCustomConfiguration().getAppName();
        Intent intent = new Intent(INTENT_ACTION_LBD_LOG);
        intent.putExtra(KEY_PACKAGE_NAME, packageName);
        intent.putExtra(KEY_APP_NAME, appName);
        // The feature extra is the app name, an underscore and the feature, so app name X with
        // FEATURE_PLAY_CONTENTS gives X_PlayContents.
        intent.putExtra(KEY_FEATURE_NAME, appName + "_" + featureName);
        intent.putExtra(KEY_EXTEND_TEXT_NAME, extendName);
        context.sendBroadcast(intent);
        // The log line uses the same prefixed feature, followed by a slash and the extend text.
        Log.d(TAG, packageName + ": " + appName + "_" + featureName
                + "/" + extendName);
    }
}
