package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * App strings for code that holds no context. The application context is kept by
 * ActivityHelper when the first screen is created.
 */
public final class ResourceStrings {

    static Context context;

    public static String get(int resId) {
        return context.getString(resId);
    }
}
