/*
 * Applies the same optional AppCompatDelegate scheme to a PreferenceActivity. The delegate exists
 * only when isStandAlone returns false, and it is created before super.onCreate. Content-view and
 * options-menu calls go to exactly one of the delegate or the framework. The action-bar helpers
 * set the title, logo, home-as-up and home-button state on whichever bar is in use.
 */
package com.lge.vrplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.lge.vrplayer.util.VideoPlayer3DSettings;

public class BasePreferenceActivity extends PreferenceActivity {
    /**
     * This is null in stand-alone mode; it is set at most once, in onCreate, and all forwarding
     * depends on it.
     */
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is created and its factory installed before super.onCreate. Any
        // setContentView made during that call is then already routed through the delegate.
        createDelegateIfNotStandAlone(this);
        if (mDelegate != null) {
            mDelegate.installViewFactory();
            mDelegate.onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDelegate != null) {
            mDelegate.onPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mDelegate != null) {
            mDelegate.onPostResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDelegate != null) {
            mDelegate.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDelegate != null) {
            mDelegate.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDelegate != null) {
            mDelegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        // Only one path handles the request, so the menu is invalidated once.
        if (mDelegate != null) {
            mDelegate.invalidateOptionsMenu();
        } else {
            super.invalidateOptionsMenu();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Either the delegate or the framework installs the layout, never both.
        if (mDelegate != null) {
            mDelegate.setContentView(layoutResID);
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view) {
        if (mDelegate != null) {
            mDelegate.setContentView(view);
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mDelegate != null) {
            mDelegate.setContentView(view, params);
        } else {
            super.setContentView(view, params);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        if (mDelegate != null) {
            mDelegate.addContentView(view, params);
        } else {
            super.addContentView(view, params);
        }
    }

    private void createDelegateIfNotStandAlone(Activity a) {
        if (mDelegate == null && !VideoPlayer3DSettings.isStandAlone(a)) {
            mDelegate = AppCompatDelegate.create(a, null);
        }
    }

    protected boolean isAppCompat() {
        return mDelegate != null;
    }

    protected void prepareActionBar(String name, boolean isCustomView) {
        if (mDelegate != null) {
            // The toolbar id is looked up by resource name; a result of 0 means no match, and
            // nothing is set.
            int id = getResources().getIdentifier(name, "id", getPackageName());
            if (id > 0) {
                Toolbar toolbar = (Toolbar) findViewById(id);
                // The toolbar becomes the support action bar in both modes. Custom mode also
                // narrows the display options to the custom view alone.
                mDelegate.setSupportActionBar(toolbar);

                if (isCustomView) {
                    mDelegate.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                }
            }
        }
    }

    public void setActionBarTitle(CharSequence title) {
        // This and the helpers below use the action bar's getter result directly, so an action bar
        // must already be present.
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().setTitle(title);
        } else {
            getActionBar().setTitle(title);
        }
    }

    public void setActionBarLogo(Drawable logo) {
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().setLogo(logo);
        } else {
            getActionBar().setLogo(logo);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean isShow) {
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().setDisplayHomeAsUpEnabled(isShow);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(isShow);
        }
    }

    public void setHomeButtonEnable(boolean isShow) {
        // This enables the home button separately from the up arrow set by
        // setDisplayHomeAsUpEnabled.
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().setHomeButtonEnabled(isShow);
        } else {
            getActionBar().setHomeButtonEnabled(isShow);
        }
    }
}
