package com.elvalio.itelmobiledialer.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * SIM subscriptions. The operator's info is kept per subscription only on a phone with more than
 * one SIM.
 */
public class SubscriptionUtil {

    /** Set by DialerService when it starts. */
    static Context context;

    /** The subscription id of the SIM in slot sim; 0 with one SIM, none, or while unknown. */
    public static int getSubscriptionId(int sim) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptions = manager.getActiveSubscriptionInfoList();
        if (subscriptions == null || subscriptions.size() < 2) {
            return 0;
        }
        SubscriptionInfo info = manager.getActiveSubscriptionInfoForSimSlotIndex(sim);
        return info == null ? 0 : info.getSubscriptionId();
    }
}
