/*
 * Switches the app's display locale between simplified Chinese and English. setLocale updates the
 * application context's resources in place, while wrapContext returns a context built from a new
 * configuration on Android N and later and returns the context unchanged on older versions.
 */
package com.nortator.base.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.Locale;

public class LocaleUtils {

    public static void setLocale(Context context, String lang) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // Only the empty string selects simplified Chinese; every other value, null included,
        // selects English.
        if ("".equals(lang)) {
            // 简体中文
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            //英语
            configuration.locale = Locale.ENGLISH;
        }
        // The configuration read from this context is applied to the application context's
        // resources, using this context's display metrics.
        context.getApplicationContext().getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static Context wrapContext(Context context, String lang) {
        // Below Android N the same context is returned without any locale change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(context, lang);
        }

        return context;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context context, String lang) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // An empty lang sets simplified Chinese on the configuration before the new context is
        // created from it.
        if ("".equals(lang)) {
            configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
        } else if ("".equals(lang)) {
            configuration.setLocale(Locale.ENGLISH);
        }
        return context.createConfigurationContext(configuration);
    }
}
