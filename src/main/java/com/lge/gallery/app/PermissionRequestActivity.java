/*
 * Base activity for the list screens. In onCreate it asks for read and write storage together if
 * either one is missing. In the permission result, any denial finishes the activity. Otherwise
 * every AbstractListFragment on screen has its base media set marked as changed, which makes its
 * album load again.
 */
package com.lge.gallery.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the list screens: it asks for the storage permission when it is missing and reloads
 * the lists once it is granted; without it the screen closes.
 */
public abstract class PermissionRequestActivity extends AppCompatActivity {

    private static final String TAG = "PermissionRequestActivity";
    private static final int REQUEST_STORAGE = 100;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One missing permission is enough to request both in a single dialog. The loop then
        // stops, so only one request is made.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_STORAGE);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) return;
        // If any result is not granted, the screen closes. An empty result array passes the loop
        // and leads to a reload.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        forceReloadData();
    }

    /** Makes every list of the screen load its album again. */
    protected void forceReloadData() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbstractListFragment) {
                AbstractListFragment list = (AbstractListFragment) fragment;
                // Lists whose media set is still null (not created yet) are skipped.
                if (list.mMediaSet != null) {
                    // Marking the base set as changed, rather than the filter wrapper, makes its
                    // listeners load the album again.
                    list.mMediaSet.getBaseSet().notifyContentChanged();
                }
            }
        }
    }
}
