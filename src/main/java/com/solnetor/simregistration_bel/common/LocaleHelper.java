package com.solnetor.simregistration_bel.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.solnetor.simregistration_bel.AppPreferences;

import java.util.Locale;

/**
 * Applies the app's language to a context's resources, so the texts loaded from them after the
 * call are in that language.
 */
public class LocaleHelper {

    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Applies the saved language, or the device's when none can be read.
     */
    public static void onCreate(Context context) {
        String language;
        try {
            language = AppPreferences.instance().getLanguage();
        } catch (Exception e) {
            language = Locale.getDefault().getLanguage();
        }
        setLocale(context, language);
    }
}
