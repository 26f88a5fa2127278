package com.evrino.rollereye.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.evrino.rollereye.DataBase.SharedPreferenceData;

import java.util.Locale;

/**
 * App language switch. The chosen code is kept in SharedPreferenceData (user_language) and the
 * locale is applied to the running app's resources.
 */
public class MultiLanguageUtils {

    /**
     * Stores the language code (an entry of R.array.user_language_id, e.g. "en", "zh_CN" or
     * "zh-CN") and switches the resources of the context and of the application to it. Screens
     * created afterwards load their strings in that language.
     */
    public static void changeLanguage(Context context, String languageCode) {
        if (context == null || languageCode == null || languageCode.length() == 0) {
            return;
        }
        SharedPreferenceData.setUserLanguage(context, languageCode);
        applyLanguage(context);
    }

    /**
     * Switches the resources of the context and of the application to the stored language code.
     * Every screen applies it as it is created.
     */
    public static void applyLanguage(Context context) {
        Locale locale = toLocale(SharedPreferenceData.getUserLanguage(context));
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateLocale(appContext.getResources(), locale);
        }
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        DisplayMetrics metrics = resources.getDisplayMetrics();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, metrics);
    }

    /**
     * "en" → en, "zh_CN" / "zh-CN" / "zh-rCN" → zh_CN.
     */
    private static Locale toLocale(String code) {
        String normalized = code.trim().replace("-r", "_").replace('-', '_');
        String[] parts = normalized.split("_");
        if (parts.length >= 2 && parts[1].length() > 0) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }
}
