/*
 * Passes the Bluetooth button's new checked state unchanged to toggleBluetooth of the activity
 * given at construction; it runs on every change, also when code calls setChecked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Bluetooth button of the call screen.
 */
public class BluetoothCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final CallFrameGUIActivity activity;

    public BluetoothCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.toggleBluetooth(isChecked);
    }
}
