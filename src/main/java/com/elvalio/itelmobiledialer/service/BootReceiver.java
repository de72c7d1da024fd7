package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.live_call_76786.R;

/** Starts the engine (DialerService) when the phone has started, if the setting auto start is on. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // SettingsActivity stores the chosen radio button's id as the setting.
        if (context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getInt("autostart", R.id.auto_start_no) == R.id.auto_start_yes) {
            context.startService(new Intent(context, DialerService.class));
        }
    }
}
