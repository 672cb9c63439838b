package com.lge.vrplayer.gadgets.externalsubtitle.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.CaptioningManager.CaptionStyle;

import com.lge.vrplayer.ui.subtitleui.SubtitleTextView;

/**
 * Reads the system caption settings (Settings.Secure "accessibility_captioning_*") for the
 * subtitle view.
 */
public class SubtitleFontUtil {
    private static final String FONT_SCALE = "accessibility_captioning_font_scale";

    private SubtitleFontUtil() {
    }

    /**
     * Colours come back as ARGB and the edge type as stored; an unset key gives the platform's
     * default caption style. The font scale (0.25, 0.5, 1, 1.5, 2) comes back as the size index
     * 0..4 of SubtitleTextView, the nearest step.
     */
    public static int getIntValueForCaption(Context context, String key) {
        ContentResolver cr = context.getContentResolver();
        if (FONT_SCALE.equals(key)) {
            float scale = Settings.Secure.getFloat(cr, key, 1.0f);
            if (scale < 0.375f) {
                return SubtitleTextView.SIZE_MINIMUM;
            } else if (scale < 0.75f) {
                return SubtitleTextView.SIZE_SMALL;
            } else if (scale < 1.25f) {
                return SubtitleTextView.SIZE_NORMAL;
            } else if (scale < 1.75f) {
                return SubtitleTextView.SIZE_LARGE;
            }
            return SubtitleTextView.SIZE_MAXIMUM;
        }
        return Settings.Secure.getInt(cr, key, getDefault(key));
    }

    private static int getDefault(String key) {
        CaptionStyle style = CaptionStyle.DEFAULT;
        switch (key) {
            case "accessibility_captioning_foreground_color":
                return style.foregroundColor;
            case "accessibility_captioning_background_color":
                return style.backgroundColor;
            case "accessibility_captioning_edge_type":
                return style.edgeType;
            case "accessibility_captioning_edge_color":
                return style.edgeColor;
            case "accessibility_captioning_window_color":
                return style.windowColor;
            default:
                return 0;
        }
    }
}
