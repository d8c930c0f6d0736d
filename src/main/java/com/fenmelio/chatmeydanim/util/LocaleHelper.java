package com.fenmelio.chatmeydanim.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app language as a Language key ("EN", "TR", ...), kept in PrefUtils' selected language.
 */
public class LocaleHelper {

    /**
     * The selected key, or the device language in upper case (for example "DE") while none is
     * selected; callers fall back for keys they do not know.
     */
    public static String getLanguage(Context context) {
        return PrefUtils.getSelectedLanguage(context, Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH));
    }

    /**
     * Stores the key and switches the resources to it, so texts read afterwards are in that
     * language.
     */
    public static void setLocale(Context context, String language) {
        PrefUtils.setSelectedLanguage(context, language);
        applyLocale(context, language);
    }

    /**
     * Applies the key to the context's and the application's resources without storing it.
     */
    public static void applyLocale(Context context, String language) {
        Locale locale = new Locale(language.toLowerCase(Locale.ENGLISH));
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        updateResources(context.getApplicationContext().getResources(), locale);
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
