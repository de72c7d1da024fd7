package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.elvalio.mobiledialer.live_call_76786.R;

import java.util.Locale;

/**
 * Gets a screen ready before its views are made: the app theme and the language chosen in
 * settings (pref language_iso_position, a position in language_list).
 */
public final class ActivityHelper {

    public static void prepareActivity(Activity activity) {
        ActivityThemeUtil.applyTheme(activity);
        applyLanguage(activity);
    }

    /**
     * Sets the saved language on the screen's and the application's resources, so views
     * inflated afterwards and ResourceStrings use it.
     */
    static void applyLanguage(Activity activity) {
        Context appContext = activity.getApplicationContext();
        ResourceStrings.context = appContext;
        int position = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("language_iso_position", 0);
        Locale locale = new Locale(appContext.getResources().getStringArray(R.array.language_iso_codes)[position]);
        Locale.setDefault(locale);
        for (Resources resources : new Resources[] {activity.getResources(), appContext.getResources()}) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
