/*
 * Keeps the user's terms-of-use agreement as one boolean in a private SharedPreferences file,
 * through a process-wide singleton. The context from the first getInstance call is kept, and the
 * contexts passed by later calls are ignored. isEulaAgree defaults to false until setEulaAgree
 * stores a value.
 */
package com.lge.gallery.vr.intro;

import android.content.Context;
import android.content.SharedPreferences;

import com.lge.gallery.appinterface.GalleryApp;

public class EulaUtils {

    private static EulaUtils sEulaUtils;

    public static final String PREF_SETTINGS_EULA = "pref_settings_eula";
    public static final String PREF_IS_EULA_AGREE = "pref_is_eula_agree";
    private GalleryApp mContext;
    private SharedPreferences mPreference;

    public static synchronized EulaUtils getInstance(GalleryApp context) {
        if (sEulaUtils != null) {
            return sEulaUtils;
        }
        sEulaUtils = new EulaUtils(context);
        return sEulaUtils;
    }

    private EulaUtils(GalleryApp context) {
        mContext = context;
        mPreference = mContext.getAndroidContext().getSharedPreferences(PREF_SETTINGS_EULA, Context.MODE_PRIVATE);
    }

    public void setEulaAgree(boolean isAgree) {
        // commit writes the value synchronously, so it is saved before the caller goes on to start
        // the next activity.
        mPreference.edit().putBoolean(PREF_IS_EULA_AGREE, isAgree).commit();
    }

    public boolean isEulaAgree() {
        return mPreference.getBoolean(PREF_IS_EULA_AGREE, false);
    }

}
