package com.lge.gallery.vr.intro;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lge.gallery.vr.standalone.R;

import java.io.IOException;
import java.util.Arrays;

public class EulaHelper {

    private static final String TAG = EulaHelper.class.getSimpleName();
    public static final String FILE_PATH = "file:///android_asset/%s/%s";
    public static final String FILE_NAME = "%s_eula.htm";
    private static final String KOR_LOCALE = "en_US";
    private static final String KOR_ORIGIN = "ko_KR";
    private static final String GLOBAL_ORIGIN = "en_US";
    /**
     * Set by each getTermsOfUseUrl call before any helper reads it.
     */
    private static Context sContext;
    private static final String SPAIN_ES = "es_ES";
    private static final String DEFAULT_ES = "es_US";

    /**
     * This Method provides file URI corresponding to the current locale.
     *
     * @param context   : Context
     * @param isOrigin: Whether need get original
     *
     * @return String : if null, there is no related eula_html.
     */
    public static String getTermsOfUseUrl(Context context, boolean isOrigin) {
        sContext = context;
        String locale = getCurrentLocale();

        return isKorea() ? getKoreaUrl(locale, isOrigin) : getGlobalUrl(locale, isOrigin);
    }

    /**
     * Joins language and country, so "ko" and "KR" give "ko_KR"; an empty country leaves only
     * "ko".
     */
    private static String getCurrentLocale(){
        String lowerCaseLanguageCode = sContext.getResources().getConfiguration().locale.getLanguage();
        String upperCaseCountryCode = sContext.getResources().getConfiguration().locale.getCountry();

        Log.e(TAG, "lowerCaseLanguageCode = " +lowerCaseLanguageCode);
        Log.e(TAG, "upperCaseCountryCode = " +upperCaseCountryCode);
        if(!upperCaseCountryCode.isEmpty()){
           lowerCaseLanguageCode = lowerCaseLanguageCode + "_" + upperCaseCountryCode;
        }
        return lowerCaseLanguageCode;
    }

    private static String getKoreaUrl(String locale, boolean isOrigin) {
        return getUrl(locale, "korea", isOrigin);
    }


    private static String getGlobalUrl(String locale, boolean isOrigin) {
        return getUrl(locale, "global", isOrigin);
    }

    private static String getUrl(String locale, String targetCountry, boolean isOrigin){
        String url = null;
        if(isOrigin || !isTheSameAsOrigin(locale, targetCountry)) {
            if(isOrigin || isSupportedEula(locale, targetCountry)) {
                String currentOrigin = "korea".equals(targetCountry) ? KOR_ORIGIN : GLOBAL_ORIGIN;
                // In the korea folder, the localized file is always the KOR_LOCALE one; in the
                // global folder the locale passes through getLocale.
                String currentLocale = "korea".equals(targetCountry) ? KOR_LOCALE : getLocale(locale);
                url = String.format(FILE_PATH, targetCountry,  isOrigin ? String.format(FILE_NAME, currentOrigin) : String.format(FILE_NAME, currentLocale));
                Log.e(TAG, "url = "+ url);
            } else{
                Toast.makeText(sContext, R.string.sc_eula_not_support_locale, Toast.LENGTH_LONG).show();
            }
        }
        return url;
    }

    private static boolean isTheSameAsOrigin(String locale, String country) {
        return "korea".equals(country) ? locale.equals(KOR_ORIGIN) : locale.equals(GLOBAL_ORIGIN);
    }

    /**
     * Matching is done on substrings of the whole locale, so "es_MX" counts as supported in
     * global. Otherwise the asset listing must contain the exact file name, and an IOException
     * yields false.
     */
    private static boolean isSupportedEula(String locale, String country) {
        boolean isSupported = false;
        if ("korea".equals(country) && locale.contains("en")) {
            return true;
        }
        if ("global".equals(country) && locale.contains("es")) {
            return true;
        }
        try {
            String[] fileNames = sContext.getResources().getAssets().list(country);
            isSupported = Arrays.asList(fileNames).contains(String.format(FILE_NAME, locale));
        } catch (IOException e) {
            Log.e(TAG, "IOException Message = " + e.getMessage());
        }
        return isSupported;
    }

    /**
     * Any Spanish locale other than es_ES maps to es_US, so "es_MX" loads es_US_eula.htm.
     */
    private static String getLocale(String locale) {
        if (locale.contains("es_") && !SPAIN_ES.equals(locale)) {
            return DEFAULT_ES;
        }
        return locale;
    }

    /**
     * The property value is compared ignoring case, so "kr" also selects the korea folder.
     */
    private static boolean isKorea() {
        return "KR".equalsIgnoreCase(EulaProp.getTargetCountry()) ? true : false;
    }
}
