/*
 * Passes the mute button's new checked state to CallFrameGUIActivity.setMuted with the activity
 * given at construction; it runs on every change, also when code calls setChecked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Mute button of the call screen.
 */
public class MuteCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final CallFrameGUIActivity activity;

    public MuteCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CallFrameGUIActivity.setMuted(activity, isChecked);
    }
}
