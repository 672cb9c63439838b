/*
 * Drives the subtitle settings screen under Robolectric: SubtitleSetting is built from an intent,
 * its SubtitleSettingFragment is reached, preferences are clicked by direct calls, and the started
 * intents and results are read back. Both the file pick and the language pick end with the
 * settings activity holding a result for its caller. The enable checkbox follows whether a current
 * subtitle path was passed in.
 */
package com.lge.vrplayer.ui.subtitleui.subtitlesettings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.vrplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleSettingTest {

    private static SubtitleSettingFragment fragmentOf(SubtitleSetting activity) {
        // Runs work still queued on the main looper, such as the fragment transaction from setup,
        // so that the fragment is attached to fragContainer before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (SubtitleSettingFragment) activity.getFragmentManager().findFragmentById(R.id.fragContainer);
    }

    @Test
    public void picksASubtitleFileAsTheResult() {
        Intent intent = new Intent().putExtra(SubtitleSetting.EXTRA_SUBTITLE_CUR_PATH, "file:///sdcard/a.srt");
        SubtitleSetting activity = Robolectric.buildActivity(SubtitleSetting.class, intent).setup().get();
        SubtitleSettingFragment fragment = fragmentOf(activity);
        assertTrue(((CheckBoxPreference) fragment.findPreference("subtitle_enable")).isChecked());

        // A direct onPreferenceTreeClick call does what a tap on the subtitle_file row would do:
        // it starts a content picker for a result.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("subtitle_file"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("file:///sdcard/b.srt");
        // Delivers RESULT_OK with the picked URI to the activity under the request code the picker
        // was started with.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The activity finishes at once and passes the picked URI on as its own result data.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void opensWithANullSubtitlePathUnchecked() {
        // The cast selects the String overload of putExtra, so the extra is present but null,
        // which must leave the enable box unchecked.
        Intent intent = new Intent().putExtra(SubtitleSetting.EXTRA_SUBTITLE_CUR_PATH, (String) null);
        SubtitleSettingFragment fragment = fragmentOf(
                Robolectric.buildActivity(SubtitleSetting.class, intent).setup().get());
        assertFalse(((CheckBoxPreference) fragment.findPreference("subtitle_enable")).isChecked());
    }

    @Test
    public void languageListChecksTheCurrentRowAndReportsAPick() {
        // One internal and one external language. Index 1 counts across both lists, so it names
        // the external Korean row, as the row checks below show.
        Intent intent = new Intent()
                .putExtra(SubtitleSetting.EXTRA_SUBTITLE_INTERNAL_LANG_ARRAY, new String[] {"English"})
                .putExtra(SubtitleSetting.EXTRA_SUBTITLE_EXTERNAL_LANG_ARRAY, new String[] {"Korean"})
                .putExtra(SubtitleSetting.EXTRA_CURRENT_INDEX_LANG, 1);
        SubtitleSetting settings = Robolectric.buildActivity(SubtitleSetting.class, intent).setup().get();
        SubtitleSettingFragment fragment = fragmentOf(settings);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("subtitle_language"));
        Intent started = shadowOf(settings).getNextStartedActivity();

        SubtitleLanguageSelectActivity select = Robolectric.buildActivity(
                SubtitleLanguageSelectActivity.class, started).setup().get();
        ListView list = (ListView) select.findViewById(R.id.list);
        // populateItems creates the adapter's rows so that getChildAt can return them without a
        // real layout pass.
        shadowOf(list).populateItems();
        assertRow(list.getChildAt(0), "English", "In the video", false);
        assertRow(list.getChildAt(1), "Korean", "Subtitle file", true);

        // Clicking the internal English row finishes the selection screen. The result code and
        // index 0 are then read from the settings activity, which is where the pick ends up.
        shadowOf(list).performItemClick(0);
        assertTrue(select.isFinishing());
        assertEquals(SubtitleSetting.RESULT_CHANGED_SUBTITLE_LANG_INDEX, shadowOf(settings).getResultCode());
        assertEquals(0, shadowOf(settings).getResultIntent()
                .getIntExtra(SubtitleSetting.EXTRA_CHANGED_LANG_INDEX, -1));
    }

    /**
     * Checks one language row: its name, where the subtitle comes from, and whether its radio
     * button is checked.
     */
    private static void assertRow(View row, String language, String storage, boolean checked) {
        assertEquals(language, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(storage, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(checked, ((RadioButton) row.findViewById(R.id.subtitle_outline_checkbox)).isChecked());
    }
}
