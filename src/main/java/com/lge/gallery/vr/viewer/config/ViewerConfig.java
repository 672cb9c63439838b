/*
 * Holds viewer settings, here the preference names and the default for sound playback.
 */
package com.lge.gallery.vr.viewer.config;

public class ViewerConfig {

    private static boolean sDefaultSoundOption = true;

    public static void setDefaultSoundOption(boolean defaultSoundOption) {
        sDefaultSoundOption = defaultSoundOption;
    }

    public static class SOUND {
        public static final String SOUND_PREF_NAME = "sound_pref";
        public static final String BOOL_KEY_PLAYING_ALLOWED = "play_allowed";
        /**
         * Copied from sDefaultSoundOption when SOUND is initialized, so setDefaultSoundOption has
         * to run before anything first reads this field.
         */
        public static final boolean DEFAULT_SOUND_OPTION = sDefaultSoundOption;
    }
}
