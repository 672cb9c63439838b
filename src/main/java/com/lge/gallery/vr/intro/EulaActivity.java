/*
 * Shows EulaFragment, under its TAG, as the whole content view, with no layout of its own.
 */
package com.lge.gallery.vr.intro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the terms of use (EulaFragment), which stores the agreement and opens the VR list. The
 * fragment is retained, so it is added only on a fresh start.
 */
public class EulaActivity extends AppCompatActivity {
    private static final String TAG = "EulaActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new EulaFragment(), EulaFragment.TAG).commit();
        }
    }
}
