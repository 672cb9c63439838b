/*
 * Reports two facts about the language context through static calls: the system-wide layout
 * direction, mapped to the Language direction codes, and whether the default locale's language
 * code matches one given code or any code in a list.
 */
package com.lge.gallery.vr.viewer.util;

import android.content.res.Resources;
import android.view.View;

import java.util.Locale;

/**
 * Helpers for specific language context.
 */
public class LanguageHelper {
    /**
     * Uses the system configuration, not the app locale, to get the layout direction.
     */
    public static int getLanguageDirection() {
        return (Resources.getSystem().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ?
                Language.LANGUAGE_DIRECTION_R2L : Language.LANGUAGE_DIRECTION_L2R;
    }

    public static boolean isCurrentLanguage(String language) {
        return Locale.getDefault().getLanguage().equals(language);
    }

    public static boolean isCurrentLanguage(String[] languageList) {
        if (languageList != null) {
            // The default locale's language code is read once, before the loop, and each entry is
            // compared against it; the comparison is case-sensitive.
            final String LANG = Locale.getDefault().getLanguage();
            for (String language : languageList) {
                if (LANG.equals(language)) {
                    return true;
                }
            }
            return false;
        } else {
            // A null list returns false; an empty list also ends at false, because the loop never
            // runs.
            return false;
        }
    }

    public static class Language {
        public static final String EN = "en";
        /**
         * These are the codes that getLanguageDirection returns: R2L only for an RTL system
         * layout, and L2R for every other direction.
         */
        public static final int LANGUAGE_DIRECTION_L2R = 0x1;
        public static final int LANGUAGE_DIRECTION_R2L = 0x2;
    }

}
