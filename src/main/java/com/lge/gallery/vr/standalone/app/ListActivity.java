/*
 * Gates the list screen behind EULA acceptance: if the EULA is not accepted, the activity opens
 * EulaActivity and finishes; otherwise it shows the toolbar and the VrFragment list. On each
 * resume, and on forced data reloads, it starts BackgroundSyncService with a syncAll request and
 * binds to it. The connection callback passes the bound service to the fragment, which uses it to
 * decide whether scanning is still running. onDestroy unbinds and stops the service and cancels
 * fragment work, but only on the EULA-accepted path, where that setup was done.
 */
package com.lge.gallery.vr.standalone.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.lge.gallery.app.PermissionRequestActivity;
import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.rc.ui.ui2d.SquareImageView;
import com.lge.gallery.util.StorageStateManager;
import com.lge.gallery.vr.intro.EulaActivity;
import com.lge.gallery.vr.intro.EulaUtils;
import com.lge.gallery.vr.service.BackgroundSyncService;
import com.lge.gallery.vr.standalone.R;
import com.lge.gallery.vr.standalone.ui.VrFragment;

public class ListActivity extends PermissionRequestActivity {
    private Toolbar mToolBar;
    /**
     * Read once in onCreate; onDestroy uses it to tell whether the fragment and service setup ever
     * happened.
     */
    private boolean isEulaAgree;
    private VrFragment mMainFragment;
    private BackgroundSyncService mSyncService;

    private boolean mIsServiceBounded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isEulaAgree = false;
        isEulaAgree = EulaUtils.getInstance((GalleryApp) getApplicationContext()).isEulaAgree();
        //if eula accepted show mainfragment.
        if (isEulaAgree == false) {
            // Finishing here skips the rest of the setup, so mMainFragment stays null on this
            // path.
            Intent intent = new Intent(this, EulaActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_list);
            mToolBar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(null);

            // The fragment is looked up by its container id rather than created here; it receives
            // the sync service later through mConnection.
            mMainFragment = (VrFragment) getSupportFragmentManager().findFragmentById(
                    R.id.mainview);

            StorageStateManager.checkMemFullState(this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to the screen sends a fresh syncAll request before
        // binding.
        startSyncService();
    }

    @Override
    protected void forceReloadData() {
        super.forceReloadData();
        startSyncService();
    };

    private void startSyncService() {
        Intent runner = new Intent();
        runner.setClass(this, BackgroundSyncService.class);
        runner.putExtra("operation", "syncAll");
        startService(runner);

        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // mConnection.onServiceConnected.
        bindService(runner, mConnection, BIND_AUTO_CREATE);
        // The connection is registered from here on, connected or not, until unbindService.
        mIsServiceBounded = true;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder class to reach the service instance,
            // which the fragment then queries for scan state.
            mSyncService = ((BackgroundSyncService.SyncServiceBinder) service).getService();
            mIsServiceBounded = true;
            mMainFragment.setSyncService(mSyncService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the fragment's reference makes its isScanning() report scanning again, so
            // an empty list keeps its loading state.
            mMainFragment.setSyncService(null);
            mSyncService = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isconsumed = false;
        int itemId = item.getItemId();
        // Only the home item is handled here; returning false for the others lets the fragment
        // handle share, friends and terms.
        if (itemId == android.R.id.home) {
            finish();
            isconsumed = true;
        }
        return isconsumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        // The hardware menu key opens the toolbar's overflow menu instead of the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mToolBar.showOverflowMenu();
            isConsumed = true;
        } else {
            isConsumed = super.onKeyUp(keyCode, event);
        }
        return isConsumed;
    }

    @Override
    protected void onDestroy() {
        // If the EULA was not accepted, onCreate finished early: nothing was bound and
        // mMainFragment is null, so only the base cleanup runs.
        if (isEulaAgree == false) {
            super.onDestroy();
        } else {

            // Unbinds only if a bind was made; the flag is then cleared so the connection is not
            // unbound twice.
            if (mIsServiceBounded) {
                unbindService(mConnection);
            }
            mIsServiceBounded = false;
            Intent runner = new Intent();
            runner.setClass(this, BackgroundSyncService.class);
            stopService(runner);

            mMainFragment.cancelTaskIfRunning();
            super.onDestroy();
            // Runs after super.onDestroy() and releases the resources SquareImageView keeps
            // statically.
            SquareImageView.destoryResource();
        }
    }
}
