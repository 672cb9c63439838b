package com.lge.vrplayer.ui.subtitleui.subtitlesettings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.lge.vrplayer.R;

/**
 * The subtitle settings of SubtitleSetting: the subtitle_enable checkbox (checked when the player
 * has a subtitle; unchecked, it turns the subtitle off), a subtitle file to pick, handed to the
 * host, and the subtitle language list.
 */
public class SubtitleSettingFragment extends PreferenceFragment implements
        PreferenceActivityModel.OnChangedListener, Preference.OnPreferenceChangeListener {
    private static final int REQUEST_SUBTITLE_FILE = 1;
    private static final String KEY_ENABLE = "subtitle_enable";
    private static final String KEY_FILE = "subtitle_file";
    private static final String KEY_LANGUAGE = "subtitle_language";

    /**
     * The host, told the subtitle file the user picked.
     */
    public interface SubTitleSearchInterface {
        void setSutitlePath(Uri path);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.subtitle_settings);
        Intent host = getActivity().getIntent();
        CheckBoxPreference enable = (CheckBoxPreference) findPreference(KEY_ENABLE);
        enable.setChecked(host.getStringExtra(SubtitleSetting.EXTRA_SUBTITLE_CUR_PATH) != null);
        enable.setOnPreferenceChangeListener(this);
        findPreference(KEY_LANGUAGE).setEnabled(
                host.hasExtra(SubtitleSetting.EXTRA_SUBTITLE_INTERNAL_LANG_ARRAY)
                || host.hasExtra(SubtitleSetting.EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY));
        PreferenceActivityModel.getInstance().setOnChangedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceActivityModel.getInstance().setOnChangedListener(null);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        if (KEY_FILE.equals(preference.getKey())) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_SUBTITLE_FILE);
            return true;
        } else if (KEY_LANGUAGE.equals(preference.getKey())) {
            startLanguageSelect();
            return true;
        }
        return super.onPreferenceTreeClick(screen, preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SUBTITLE_FILE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            ((SubTitleSearchInterface) getActivity()).setSutitlePath(data.getData());
        }
    }

    /**
     * Unchecked, the result is RESULT_OK with no subtitle Uri: the player turns its subtitle off.
     * Checked again, the result is what it was before: the current language, or none.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object checked) {
        int index = getActivity().getIntent().getIntExtra(SubtitleSetting.EXTRA_CURRENT_INDEX_LANG, -1);
        if (!(Boolean) checked) {
            getActivity().setResult(Activity.RESULT_OK, new Intent());
        } else if (index >= 0) {
            onChanged(index);
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
        return true;
    }

    /**
     * One list of the host's internal languages, then its external ones, each row with its
     * storage. CURRENT_INDEX is the host's selected index in that list.
     */
    private void startLanguageSelect() {
        Intent host = getActivity().getIntent();
        String[] internal = orEmpty(host.getStringArrayExtra(
                SubtitleSetting.EXTRA_SUBTITLE_INTERNAL_LANG_ARRAY));
        String[] external = orEmpty(host.getStringArrayExtra(
                SubtitleSetting.EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY));
        String[] languages = new String[internal.length + external.length];
        String[] storages = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            boolean isInternal = i < internal.length;
            languages[i] = isInternal ? internal[i] : external[i - internal.length];
            storages[i] = getString(isInternal ? R.string.vrplayer_subtitle_internal
                    : R.string.vrplayer_subtitle_external);
        }
        Intent intent = new Intent(getActivity(), SubtitleLanguageSelectActivity.class);
        intent.putExtra("LANGUAGE_LIST", languages);
        intent.putExtra("STORAGE_LIST", storages);
        intent.putExtra("CURRENT_INDEX", host.getIntExtra(SubtitleSetting.EXTRA_CURRENT_INDEX_LANG, -1));
        startActivity(intent);
    }

    private static String[] orEmpty(String[] list) {
        return list != null ? list : new String[0];
    }

    /**
     * The picked language becomes the current one and the settings screen's result.
     */
    @Override
    public void onChanged(int index) {
        Activity activity = getActivity();
        activity.getIntent().putExtra(SubtitleSetting.EXTRA_CURRENT_INDEX_LANG, index);
        activity.setResult(SubtitleSetting.RESULT_CHANGED_SUBTITLE_LANG_INDEX,
                new Intent().putExtra(SubtitleSetting.EXTRA_CHANGED_LANG_INDEX, index));
    }
}
