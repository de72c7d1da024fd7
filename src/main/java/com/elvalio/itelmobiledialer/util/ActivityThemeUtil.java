package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Theme of the app's screens, and two device helpers of the sign-up screen.
 */
public final class ActivityThemeUtil {

    /** Name of the style the screens are given: they bring their own toolbar. */
    public static String themeName = "AppTheme.NoActionBar";

    /** Must run before setContentView. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(activity.getResources().getIdentifier(themeName, "style", activity.getPackageName()));
    }

    /**
     * The number as digits starting with its country code; a number without one is taken as a
     * number of the given country.
     */
    public static String formatPhoneNumber(int countryCode, String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForCountryCode(countryCode);
            return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
        } catch (NumberParseException e) {
            return countryCode + number.replaceAll("[^0-9]", "");
        }
    }

    public static String getImei(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
    }
}
