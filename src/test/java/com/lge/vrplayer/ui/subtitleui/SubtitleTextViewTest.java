/*
 * Checks that SubtitleTextView, once built and initialised, takes its text size, text colour,
 * shadow colour and background colour from the secure accessibility captioning settings.
 */
package com.lge.vrplayer.ui.subtitleui;

import android.app.Application;
import android.content.ContentResolver;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleTextViewTest {

    @Test
    public void takesSizeColoursAndEdgeFromCaptionSettings() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        // All settings are written before the view is built and init() runs, because the asserts
        // expect init() to read them.
        Settings.Secure.putFloat(cr, "accessibility_captioning_font_scale", 1.5f);
        Settings.Secure.putInt(cr, "accessibility_captioning_foreground_color", 0xFFFFFF00);
        Settings.Secure.putInt(cr, "accessibility_captioning_edge_type", SubtitleTextView.EDGE_DROP_SHADOW);
        Settings.Secure.putInt(cr, "accessibility_captioning_edge_color", 0xFFFF0000);
        Settings.Secure.putInt(cr, "accessibility_captioning_window_color", 0x800000FF);

        SubtitleTextView view = new SubtitleTextView(app);
        view.init();

        // subtitle_normal is 20 dp; font scale 1.5 is SIZE_LARGE.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f,
                app.getResources().getDisplayMetrics());
        // The expected 30 dp is 20 dp times the 1.5 scale, turned into pixels with the test
        // display's density; the 0.01 tolerance covers float rounding.
        assertEquals(large, view.getTextSize(), 0.01f);
        assertEquals(0xFFFFFF00, view.getCurrentTextColor());
        // With the drop-shadow edge type, the edge colour shows up as the view's shadow colour.
        assertEquals(0xFFFF0000, view.getShadowColor());
        assertEquals(0x800000FF, ((ColorDrawable) view.getBackground()).getColor());
    }
}
