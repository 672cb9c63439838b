/*
 * Activity that hosts the GL pages. It keeps one GLRootView and a stack of ActivityState pages,
 * and only the top page receives the life cycle, menu, back and configuration calls. onCreate
 * turns the intent's URI into a Bundle and starts PhotoPage, or finishes at once when there is no
 * URI. startState and finishState pause the old top page and resume the new one only while the
 * activity is resumed (mIsResumed), so a page never gets onResume while the activity is paused.
 * Finishing the last page finishes the activity, and onDestroy destroys the remaining pages from
 * top to bottom.
 */
package com.lge.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.gallery.rc.R;
import com.lge.gallery.ui.GLRootView;

import java.util.ArrayList;

/**
 * Host activity of the GL pages (DetailView): it holds the GLRootView and a stack of pages, and
 * opens the photo page on the picture of its intent. A URI without scheme is a camera file,
 * any other one a file of the phone.
 */
public class Gallery extends AppCompatActivity {

    private static final String TAG = "Gallery";

    private GLRootView mGLRootView;
    private final ArrayList<ActivityState> mStack = new ArrayList<ActivityState>();
    /**
     * True between onResume and onPause. It decides whether pages that are pushed or popped get
     * their onPause and onResume calls.
     */
    private boolean mIsResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        mGLRootView = (GLRootView) findViewById(R.id.gl_root_view);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            return;
        }
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_ITEM_URI, uri.toString());
        data.putBoolean("isOsc", uri.getScheme() == null);
        // The caller's index hint is passed through; it defaults to 0.
        data.putInt("index-hint", intent.getIntExtra("index-hint", 0));
        startState(PhotoPage.class, data);
    }

    public Activity getActivity() {
        return this;
    }

    public Context getAndroidContext() {
        return this;
    }

    public GLRootView getGLRoot() {
        return mGLRootView;
    }

    /** Opens a page on top of the stack. */
    public void startState(Class<? extends ActivityState> cls, Bundle data) {
        ActivityState state;
        try {
            // The page class needs an accessible no-argument constructor. A reflection failure
            // becomes an IllegalStateException, so no page is pushed.
            state = cls.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The old top is paused before the new page is set up, so at most one page is resumed at a
        // time. The order is pause old, initialize, push, onCreate, then resume if the activity is
        // resumed.
        if (!mStack.isEmpty() && mIsResumed) {
            getTopState().onPause();
        }
        state.initialize(this);
        mStack.add(state);
        state.onCreate(data, null);
        if (mIsResumed) state.onResume();
        // The options menu is rebuilt so that onCreateOptionsMenu asks the new top page.
        supportInvalidateOptionsMenu();
    }

    /** Closes a page; closing the last one finishes the activity. */
    public void finishState(ActivityState state) {
        // A request from a page that is not on top is ignored. This keeps the stack from being
        // popped by the wrong page.
        if (mStack.isEmpty() || getTopState() != state) return;
        // With one page left, the page is neither paused nor destroyed here. finish() leads to the
        // activity's onPause and onDestroy, which do that.
        if (mStack.size() == 1) {
            // The activity's result was set by the page; the page closes with the activity.
            finish();
            return;
        }
        if (mIsResumed) state.onPause();
        // The page is removed before onDestroy, so getTopState already returns the page below it
        // when that page is resumed.
        mStack.remove(mStack.size() - 1);
        state.onDestroy();
        if (mIsResumed) getTopState().onResume();
        supportInvalidateOptionsMenu();
    }

    private ActivityState getTopState() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        mGLRootView.onResume();
        if (getTopState() != null) getTopState().onResume();
    }

    @Override
    protected void onPause() {
        // The flag is cleared first, so a page that calls startState or finishState during its own
        // onPause does not resume anything.
        mIsResumed = false;
        if (getTopState() != null) getTopState().onPause();
        mGLRootView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pages are destroyed from top to bottom, the reverse of the order they were created in.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            mStack.get(i).onDestroy();
        }
        mStack.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        ActivityState top = getTopState();
        // With no page on the stack there is no menu.
        return top != null && top.onCreateActionBar(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityState top = getTopState();
        // The top page gets the first chance, for example the home item. Otherwise the activity's
        // default handling runs.
        return (top != null && top.onItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        ActivityState top = getTopState();
        if (top != null) {
            top.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (getTopState() != null) getTopState().onConfigurationChanged(config);
    }
}
