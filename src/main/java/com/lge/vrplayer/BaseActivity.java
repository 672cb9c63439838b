/*
 * Base activity that runs a plain framework Activity with an optional AppCompatDelegate. The
 * delegate is created in onCreate only when VideoPlayer3DSettings.isStandAlone returns false.
 * After that, lifecycle, content-view and action-bar calls go to the delegate and its support
 * action bar when it exists, and to the framework action bar otherwise. Subclasses call
 * isAppCompat to learn which mode is active. They can also register a listener for option-menu
 * visibility changes from whichever action bar is in use.
 */
package com.lge.vrplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.lge.vrplayer.util.VideoPlayer3DSettings;

public class BaseActivity extends Activity {
    /**
     * This is null in stand-alone mode and before onCreate. Every method checks it, so it fixes
     * compat or framework behavior for the activity's lifetime.
     */
    private AppCompatDelegate mDelegate;

    public interface OptionMenuVisibilityChangeListener {
        void onVisibilityChange(boolean isVisible);
    }

    private OptionMenuVisibilityChangeListener mOptionMenuVisibilityChangeListener;

    /**
     * Both adapters read the registered listener at callback time, so replacing or clearing it
     * takes effect without registering again.
     */
    private ActionBar.OnMenuVisibilityListener mCompatMenuListener = new ActionBar.OnMenuVisibilityListener() {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            if (mOptionMenuVisibilityChangeListener != null)  {
                mOptionMenuVisibilityChangeListener.onVisibilityChange(isVisible);
            }
        }
    };
    private android.app.ActionBar.OnMenuVisibilityListener mDefaultListener =
            new android.app.ActionBar.OnMenuVisibilityListener() {

        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            if (mOptionMenuVisibilityChangeListener != null)  {
                mOptionMenuVisibilityChangeListener.onVisibilityChange(isVisible);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate must exist and install its view factory before super.onCreate, so that
        // views inflated afterward pass through it.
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
        super.invalidateOptionsMenu();
        if (mDelegate != null) {
            mDelegate.invalidateOptionsMenu();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Both the framework and the delegate receive the layout here, in that order, unlike
        // addContentView below.
        super.setContentView(layoutResID);
        if (mDelegate != null) {
            mDelegate.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (mDelegate != null) {
            mDelegate.setContentView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        if (mDelegate != null) {
            mDelegate.setContentView(view, params);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Exactly one of the two receives the view, so it is added only once.
        if (mDelegate != null) {
            mDelegate.addContentView(view, params);
        } else {
            super.addContentView(view, params);
        }
    }

    private void createDelegateIfNotStandAlone(Activity a) {
        // The null check keeps a second call from replacing a delegate that already exists.
        if (mDelegate == null && !VideoPlayer3DSettings.isStandAlone(a)) {
            mDelegate = AppCompatDelegate.create(a, null);
        }
    }

    protected boolean isAppCompat() {
        return mDelegate != null;
    }

    protected void setOptionMenuVisibilityChangeListener(OptionMenuVisibilityChangeListener listener) {
        // The listener is stored first. Removing the adapter before adding it keeps repeated calls
        // from registering it twice. This call expects an action bar to be available, because the
        // getter's result is used directly.
        mOptionMenuVisibilityChangeListener = listener;

        if (mDelegate != null) {
            mDelegate.getSupportActionBar().removeOnMenuVisibilityListener(mCompatMenuListener);
            mDelegate.getSupportActionBar().addOnMenuVisibilityListener(mCompatMenuListener);
        } else {
            getActionBar().removeOnMenuVisibilityListener(mDefaultListener);
            getActionBar().addOnMenuVisibilityListener(mDefaultListener);
        }
    }

    protected void prepareActionBar(String name, boolean isCustomView) {
        if (mDelegate != null) {
            // The toolbar id is looked up by resource name; an unknown name yields 0 and nothing
            // is set. In stand-alone mode, the whole call does nothing.
            int id = getResources().getIdentifier(name, "id", getPackageName());
            if (id > 0) {
                Toolbar toolbar = (Toolbar) findViewById(id);
                if (isCustomView) {
                    mDelegate.setSupportActionBar(toolbar);
                    // setDisplayOptions with a single flag replaces the whole option set, so only
                    // the custom view is shown.
                    mDelegate.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                } else {
                    mDelegate.setSupportActionBar(toolbar);
                }
            }
        }
    }

    public void hideActionBar() {
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().hide();
        } else {
            getActionBar().hide();
        }
    }

    public void showActionBar() {
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().show();
        } else {
            getActionBar().show();
        }
    }

    public void setCustomViewForActionBar(View view) {
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().setCustomView(view);
        } else {
            getActionBar().setCustomView(view);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean isShow) {
        if (mDelegate != null) {
            mDelegate.getSupportActionBar().setDisplayHomeAsUpEnabled(isShow);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(isShow);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to the delegate as well as to the framework, so both bars stay in step.
        if (mDelegate != null) {
            mDelegate.setTitle(title);
        }
        super.setTitle(title);
    }

    public void showOptionsMenuProgramatically() {
        // This does nothing in stand-alone mode, because there is no support action bar to open.
        if(mDelegate != null) {
            mDelegate.getSupportActionBar().openOptionsMenu();
        }
    }
}
