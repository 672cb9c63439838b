/*
 * Opens a Gallery activity for a single item and, before super.onCreate, logs through MltHelper
 * which entry led to it. The logged feature depends on whether the intent URI has a scheme, and
 * the origin on whether the action is the camera REVIEW action or ACTION_VIEW.
 */
package com.lge.gallery.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lge.gallery.rc.util.MltHelper;

public class DetailView extends Gallery {

    private static final String TAG = "DetailView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the action before super.onCreate, so the intent shown is the one the activity was
        // launched with.
        Log.d(TAG, "onCreate called. Intent action : "
                + getIntent().getAction());
        logMlt();
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy called.");
        super.onDestroy();
    }

    private void logMlt() {
        Context context = getApplicationContext();
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // Without a data URI, or with any action other than the two checked, nothing is logged.
        if (data != null) {
            // A URI without a scheme is logged under the camera device tab feature, one with a
            // scheme under the my device tab feature.
            if (data.getScheme() == null) {
                if ("com.android.camera.action.REVIEW".equalsIgnoreCase(action)) {
                    MltHelper.log(context, MltHelper.FEATURE_CAMERADEVICETAB_DETAILVIEW,
                            MltHelper.EXTEND_FROM_CAMERA);
                } else if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
                    MltHelper.log(context, MltHelper.FEATURE_CAMERADEVICETAB_DETAILVIEW,
                            MltHelper.EXTEND_FROM_THUMBNAILVIEW);
                }
            } else {
                if ("com.android.camera.action.REVIEW".equalsIgnoreCase(action)) {
                    MltHelper.log(context, MltHelper.FEATURE_MYDEVICETAB_DETAILVIEW,
                            MltHelper.EXTEND_FROM_CAMERA);
                } else if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
                    MltHelper.log(context, MltHelper.FEATURE_MYDEVICETAB_DETAILVIEW,
                            MltHelper.EXTEND_FROM_THUMBNAILVIEW);
                }
            }
        }

    }
}
