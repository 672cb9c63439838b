/*
 * Shows the camera device tab and the my device tab in a ViewPager with a bottom tab layout. In
 * right-to-left languages the page order is reversed and the pager starts on the last page. The
 * device fragment reports label changes, which rename its tab and update the saved device name.
 * Camera menu logging and activity results go to whichever fragment currently has its menu
 * visible.
 */
package com.lge.gallery.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.MenuItem;

import com.lge.gallery.custom.ConfigFactory;
import com.lge.gallery.rc.R;
import com.lge.gallery.rc.ui.ui2d.BottomTabLayout;
import com.lge.gallery.rc.ui.ui2d.LabelUpdateListener;
import com.lge.gallery.rc.ui.ui2d.SquareImageView;
import com.lge.gallery.rc.util.MediaViewHelper;
import com.lge.gallery.rc.util.MltHelper;
import com.lge.gallery.sys.LanguageHelper;
import com.lge.gallery.util.OscUtils;
import com.lge.gallery.util.StorageStateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity that shows the camera device list and the my device list as swipeable tabs.
 */

public class SlidingListActivity extends PermissionRequestActivity {


    private ViewPager mViewPager;
    private ViewPagerAdapter mDataAdapter;
    private Toolbar mToolBar;
    private BottomTabLayout mTabLayout;
    private final boolean mIsR2L = LanguageHelper.getLanguageDirection()
            == LanguageHelper.Language.LANGUAGE_DIRECTION_R2L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         // Saved fragment state is dropped before super.onCreate so the support library does not
         // restore old fragments; setupViewPager creates new ones every time.
         if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        // create appbar
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_back_material);

        // create viewpager for flicking
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(mViewPager);

        mTabLayout = new BottomTabLayout(this, mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Assumes exactly two pages: the page not selected gets its selection mode
                // finished. For example, selecting position 1 ends selection on page 0.
                AbstractListFragment prevPage = mDataAdapter.getItem(position == 0 ? 1 : 0);
                prevPage.finishSelectionMode();

                AbstractListFragment nextPage = mDataAdapter.getItem(position);
                MltHelper.log(getApplicationContext(), nextPage.getMltFeatureName(), null);
            }
        });

        StorageStateManager.checkMemFullState(this, false);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        DeviceFragment deviceFragment = new DeviceFragment();
        // The device tab's title comes from the custom configuration rather than a string
        // resource.
        adapter.addFragment(deviceFragment, ConfigFactory.getCustomConfiguration().
                getSpannedString(getApplicationContext(), 2));
        // The page-change listener is added only after setup, so the device tab shown first is
        // logged here.
        MltHelper.log(getApplicationContext(), deviceFragment.getMltFeatureName(), null);

        adapter.addFragment(new InternalFragment(), Html.fromHtml(getString(R.string.sp_my_device_NORMAL)));
        viewPager.setAdapter(adapter);
        // Example: left-to-right order is [device, my device]; reversed it is [my device, device],
        // and current item 1 keeps the device tab showing.
        if (mIsR2L) {
            Collections.reverse(adapter.mFragmentList);
            Collections.reverse(adapter.mFragmentTitleList);
            viewPager.setCurrentItem(adapter.getCount() - 1);
        }

        mDataAdapter = adapter;
        // A new device label is saved as the device name and shown on the device tab. It may
        // come from the device-state thread.
        deviceFragment.setLabelUpdateListener(new LabelUpdateListener() {
            @Override
            public void onTabTitleUpdate(final String newLabel) {
                OscUtils.saveDeviceName(getApplicationContext(), newLabel);
                // The name is saved even when it is null; only the tab title update is skipped.
                if (newLabel == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // indexOf finds the device tab wherever reversal put it.
                        mDataAdapter.updatePageTitle(
                                mDataAdapter.mFragmentList.indexOf(deviceFragment),
                                new SpannedString(newLabel));
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        // Home finishes the activity. The camera item opens the viewer on a camera URI and logs
        // through the current fragment. Any other item returns false.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_camera) {
            MediaViewHelper.startViewer(this, Uri.parse("camera://"),
                    true, false);
            logMlt(false, MltHelper.EXTEND_MENU_CAMERA);
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SquareImageView.destoryResource();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by hand to the fragment whose menu is visible, if there is one.
        Fragment current = getCurrentFragment();
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    /********************************************************************************************
     * logging function set(MLT)
     ********************************************************************************************/
    private void logMlt(boolean contextMenu, String value) {
        Fragment fragemnt = getCurrentFragment();
        if (fragemnt instanceof AbstractListFragment) {
            ((AbstractListFragment) fragemnt).logMlt(contextMenu, value);
        }
    }

    private Fragment getCurrentFragment() {
        // Returns the first fragment, in adapter order, whose menu is visible
        // (FragmentPagerAdapter marks the primary page that way), or null if none is.
        for (int i = 0, count = mDataAdapter.getCount(); i < count; i++) {
            Fragment fragment = mDataAdapter.getItem(i);
            if (fragment.isMenuVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * The fragment and title lists are parallel, so index i of one belongs to index i of the
     * other. They are public so the activity can reverse both in step.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        public final List<AbstractListFragment> mFragmentList = new ArrayList<>();
        public final List<Spanned> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public AbstractListFragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(AbstractListFragment fragment, Spanned title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        public void updatePageTitle(int position, Spanned title) {
            mFragmentTitleList.set(position, title);
            // The tab layout is renamed too, once it exists; before that only the stored title
            // changes.
            if (mTabLayout != null) {
                mTabLayout.setTabName(position, title);
            }
        }
    }
}
