/*
 * Base class for the pages that Gallery keeps on its stack. Gallery.startState calls initialize
 * before onCreate, so every hook below can use the activity, its GLRootView and a TalkBackHelper.
 * Gallery forwards the life cycle, menu, back key and configuration changes only to the page on
 * top. The defaults close the page on back or home and leave the bars as they are. The helpers at
 * the end change the action bar, the system bars and the window colours for the page.
 */
package com.lge.gallery.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.lge.gallery.ui.GLRootView;
import com.lge.gallery.ui.TalkBackHelper;

/**
 * A page of the Gallery activity: it lives on the activity's state stack, shows its GL views in
 * the activity's GLRootView and gets the activity's life cycle, menu and back key while it is on
 * top.
 */
public abstract class ActivityState {

    protected Gallery mActivity;
    protected GLRootView mGLRootView;
    protected TalkBackHelper mTalkBackHelper;

    /**
     * Gallery.startState calls this before onCreate. Each page gets its own TalkBackHelper but
     * shares the activity's single GLRootView.
     */
    void initialize(Gallery activity) {
        mActivity = activity;
        mGLRootView = activity.getGLRoot();
        mTalkBackHelper = new TalkBackHelper(activity);
    }

    public void onCreate(Bundle data, Bundle restoreState) {
    }

    /**
     * Runs again on every resume. The bars are set up first, and only then is the home item
     * adjusted for the intent's action; actionBarChanged is always false on this path.
     */
    protected void onResume() {
        onSetUIComponents();
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            changeHomeItemActionIfNeeded(mActivity.getIntent().getAction(), false, actionBar);
        }
    }

    public void onPause() {
    }

    protected void onDestroy() {
    }

    /** Sets up the window and bars for this page, on each resume. */
    protected void onSetUIComponents() {
    }

    /** A broadcast the host received while this page is on top. */
    protected void onReceive(String action) {
    }

    /** Builds the page's options menu; returns whether it is shown. */
    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }

    protected void onHomeItemSelected(Intent intent) {
        onBackPressed();
    }

    public boolean onItemSelected(MenuItem item) {
        // Only the home item is handled here; it gets the activity's intent. Returning false for
        // any other item lets Gallery fall back to the activity's own handling.
        if (item.getItemId() == android.R.id.home) {
            onHomeItemSelected(mActivity.getIntent());
            return true;
        }
        return false;
    }

    protected void changeHomeItemActionIfNeeded(String action, boolean actionBarChanged,
            ActionBar actionBar) {
    }

    protected void onBackPressed() {
        // finishState does nothing unless this page is on top. If it is the last page, the whole
        // activity finishes.
        mActivity.finishState(this);
    }

    public void onConfigurationChanged(Configuration config) {
    }

    /** The result the activity returns when this page is the last one to close. */
    protected void setStateResult(int resultCode, Intent data) {
        // The page writes the activity's result directly, so whichever page sets it last decides
        // what the caller receives.
        mActivity.setResult(resultCode, data);
    }

    /** Hides (true) or shows (false) the action bar and the status bar. */
    protected void setSysbarState(boolean hide) {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            if (hide) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
        // Besides the action bar, the GL root switches its lights-out mode, so the status bar
        // follows the same hide flag.
        if (mGLRootView != null) {
            mGLRootView.setLightsOutMode(hide);
        }
    }

    /** Lets the page draw under the status and navigation bars. */
    protected void setExtendLayout(boolean extend) {
        View decor = mActivity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        int extendFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Only the two layout flags are ORed in or masked out. Every other system UI flag already
        // on the decor view is kept.
        decor.setSystemUiVisibility(extend ? flags | extendFlags : flags & ~extendFlags);
    }

    /** Colours the status and navigation bars, as RGB components. */
    protected void setSystemColor(int red, int green, int blue) {
        Window window = mActivity.getWindow();
        // Each component is 0 to 255, and Color.rgb makes the colour opaque. The status bar and
        // the navigation bar get the same colour.
        int color = Color.rgb(red, green, blue);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
    }
}
