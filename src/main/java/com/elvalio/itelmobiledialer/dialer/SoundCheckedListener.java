/*
 * Passes the sound button's new checked state to CallFrameGUIActivity.setSoundEnabled with the
 * activity given at construction; it runs on every change, also when code calls setChecked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Sound button of the call screen.
 */
public class SoundCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final CallFrameGUIActivity activity;

    public SoundCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CallFrameGUIActivity.setSoundEnabled(activity, isChecked);
    }
}
