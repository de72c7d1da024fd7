/*
 * Collects the phone numbers the SIM cards report, through SubscriptionManager on Android 5.1 and
 * later and through TelephonyManager before that. One shared instance holds the application
 * context.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the SIM cards in the device.
 */
public final class TelephonyInfo {

    private static TelephonyInfo instance;

    private final Context context;

    private TelephonyInfo(Context context) {
        // Keeping the application context stops the shared instance from holding on to the
        // activity that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyInfo(context);
        }
        return instance;
    }

    /**
     * The numbers the active SIMs report, or null when none reports one.
     */
    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        // SubscriptionManager and its per-SIM list exist only from Android 5.1 (API 22) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // The list is null when no subscription is active, which leaves numbers empty.
            List<SubscriptionInfo> subscriptions = manager.getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo info : subscriptions) {
                    // A SIM may report no number; null and empty ones are skipped rather than
                    // added.
                    if (!TextUtils.isEmpty(info.getNumber())) {
                        numbers.add(info.getNumber());
                    }
                }
            }
        } else {
            // One SIM only before Android 5.1.
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            if (!TextUtils.isEmpty(number)) {
                numbers.add(number);
            }
        }
        // Callers must check for null, since an empty list is never returned.
        return numbers.isEmpty() ? null : numbers;
    }
}
