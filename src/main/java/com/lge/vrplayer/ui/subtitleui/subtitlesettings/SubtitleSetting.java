/*
 * Hosts SubtitleSettingFragment as the subtitle settings screen and takes the current subtitle
 * path and locked-file flag from the launching intent. The fragment goes into a layout container
 * found by resource name, or into the content view when the base class reports no app-compat mode.
 * While the activity lives, a receiver shows a reused toast for each message-received broadcast.
 * When the fragment reports a chosen subtitle through setSutitlePath, the activity returns it as
 * an ACTION_VIEW result and finishes.
 */
package com.lge.vrplayer.ui.subtitleui.subtitlesettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.MenuItem;
import android.widget.Toast;

import com.lge.vrplayer.BasePreferenceActivity;
import com.lge.vrplayer.R;
import com.lge.vrplayer.util.VLog;

public class SubtitleSetting extends BasePreferenceActivity implements
        SubtitleSettingFragment.SubTitleSearchInterface {

    private static final String ACTION_MSG_RECEIVED = "com.lge.message.MSG_RECEIVED_ACTION";
    private static final String TAG = "SubtitleSetting";
    private static final String SETTING_ROOT = "SettingSubtitle";
    private static final String SETTING_ACC = "SubtitleAccibility";
    public static final int DEF_NUM_PLUS_ONE = 1;

    /* Extra Id */
    public static final String EXTRA_CHANGED_LANG_INDEX = "index_selected_language";
    public static final String EXTRA_VIDEO_CUR_PATH = "current_video_path";
    public static final String EXTRA_SUBTITLE_CUR_PATH = "current_subtitle_path";
    public static final String EXTRA_SUBTITLE_EXISTS = "subtitle_exists";
    public static final String EXTRA_SUBTITLE_INTERNAL_LANG_ARRAY = "subtitle_internal_lang_array";
    public static final String EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY = "subtitle_external_lang_array";
    public static final String EXTRA_IS_EXTERNAL_LANG_SELECTED = "is_external_language_selected";
    /**
     * Holds the same key string as EXTRA_CHANGED_LANG_INDEX, so both constants address the same
     * extra.
     */
    public static final String EXTRA_CURRENT_INDEX_LANG = "index_selected_language";
    public static final String EXTRA_SUBTITLE_EXTERNAL_SELECTED = "external_subtitle_selected";

    public static final String EXTRA_CURRENTSYNCTIMEVAL = "currentSyncTimeVal";

    public static final int RESULT_CHANGED_SUBTITLE_LANG_INDEX = 3;

    public static final String ENCC = "ENCC";
    public static final String ENUSCC = "ENUSCC";
    public static final String EGCC = "EGCC";
    public static final String KRCC = "KRCC";
    public static final String FRCC = "FRCC";
    public static final String FRFRCC = "FRFRCC";
    public static final String DECC = "DECC";
    public static final String DECCGER = "DECCGer";

    /**
     * Saved-state key whose value is SETTING_ROOT or SETTING_ACC, depending on the fragment back
     * stack.
     */
    private static final String CURRUNT_SETTING = "CurrentSetting";

    private Toast mSmsToast = null;

    private Uri mSubtitlePath;

    /**
     * Copied into the result intent in setSutitlePath when true.
     */
    protected boolean mIsLockedFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VLog.i(TAG, "onCreate called ");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_SUBTITLE_CUR_PATH)) {
                String subtitlePath = intent.getStringExtra(EXTRA_SUBTITLE_CUR_PATH);
                // The video path is a fallback only when the subtitle extra is present but null;
                // if the subtitle extra is absent entirely, neither path is read.
                if (subtitlePath == null && intent.hasExtra(EXTRA_VIDEO_CUR_PATH)) {
                    subtitlePath = intent.getStringExtra(EXTRA_VIDEO_CUR_PATH);
                }
                if (subtitlePath != null) {
                    setCurrentSubtitlePath(Uri.parse(subtitlePath));
                }
            }
            if (intent.hasExtra("locked_file")) {
                 mIsLockedFile = intent.getBooleanExtra("locked_file", false);
            }
        }

        if (super.isAppCompat()) {
            // Resources are looked up by name, and getIdentifier returns 0 when they are missing;
            // in that case no content view or fragment is set up.
            int layoutId =  getResources().getIdentifier("subtitle_setting_activity", "layout", getPackageName());
            if (layoutId != 0) {
                setContentView(layoutId);
                super.prepareActionBar("tool_bar", false);
                final int fragContainerId = getResources().getIdentifier("fragContainer", "id", getPackageName());
                if (fragContainerId != 0) {
                    getFragmentManager().beginTransaction().replace(fragContainerId,
                            new SubtitleSettingFragment()).commit();
                }
            }
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content,
                    new SubtitleSettingFragment()).commit();
        }

        // Registered here and unregistered in onDestroy, so the toast can appear only while this
        // activity exists.
        registerAllReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int number = getFragmentManager().getBackStackEntryCount();
        // An empty back stack means the root settings page is showing; any entry means a sub-page
        // is open.
        if (number == 0) {
            outState.putString(CURRUNT_SETTING, SETTING_ROOT);
        } else {
            outState.putString(CURRUNT_SETTING, SETTING_ACC);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        VLog.i(TAG, "onDestroy called");
        super.onDestroy();
        if (mSMSReceiver != null) {
            unregisterReceiver(mSMSReceiver);
            mSMSReceiver = null;
        }
        VLog.i(TAG, "onDestroy end");
    }

    /**
     * The toast is created on the first broadcast and shown again for later ones, so repeated
     * messages reuse one toast instead of stacking new ones.
     */
    private BroadcastReceiver mSMSReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_MSG_RECEIVED)) {
                VLog.d(TAG, "MSG_TYPE_MESSAGE_RECEIVED");
                if (mSmsToast == null) {
                    mSmsToast = Toast.makeText(getApplicationContext(), R.string.sp_msg_recieved_NORMAL,
                            Toast.LENGTH_SHORT);
                }
                mSmsToast.show();
            }
        }
    };

    private void registerAllReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MSG_RECEIVED);
        if (mSMSReceiver != null) {
            VLog.d(TAG, "SUCCESS! SMS Receiver");
            registerReceiver(mSMSReceiver, intentFilter);
        } else {
            VLog.d(TAG, "Check! SMS Receiver");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops a single sub-page only; at the root it does nothing. The method returns true
            // in every case, so the event counts as handled.
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                getFragmentManager().popBackStack();
            }
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

       /**
        * Called from onCreate before the fragment is committed; the null check covers the case
        * where no subtitle_enable preference can be found yet.
        */
       public void setCurrentSubtitlePath(Uri path) {
           CheckBoxPreference enable = (CheckBoxPreference) findPreference("subtitle_enable");
           if (enable != null) {
               enable.setChecked(true);
           }
           mSubtitlePath = path;
       }

      @Override
      public void setSutitlePath(Uri path) {
          VLog.i(TAG, "setSutitlePath " + (path != null ? path.getPath() : null));
          CheckBoxPreference enable = (CheckBoxPreference) findPreference("subtitle_enable");
          if (enable != null) {
              enable.setChecked(true);
          }
          mSubtitlePath = path;
          if (mSubtitlePath != null) {
              Intent openActivity = new Intent(Intent.ACTION_VIEW, mSubtitlePath);
              if (mIsLockedFile) {
                  openActivity.putExtra("locked_file", true);
              }
              setResult(RESULT_OK, openActivity);
              finish();
          }
      }
}
