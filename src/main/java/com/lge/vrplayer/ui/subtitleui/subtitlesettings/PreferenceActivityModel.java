package com.lge.vrplayer.ui.subtitleui.subtitlesettings;

/**
 * Carries the subtitle language picked in SubtitleLanguageSelectActivity back to the settings
 * screen that opened it.
 */
public class PreferenceActivityModel {

    /**
     * The settings screen, told the index of the picked row.
     */
    public interface OnChangedListener {
        void onChanged(int index);
    }

    private static PreferenceActivityModel sInstance;
    private OnChangedListener mListener;

    public static synchronized PreferenceActivityModel getInstance() {
        if (sInstance == null) {
            sInstance = new PreferenceActivityModel();
        }
        return sInstance;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        mListener = listener;
    }

    public void notifyChanged(int index) {
        if (mListener != null) {
            mListener.onChanged(index);
        }
    }
}
