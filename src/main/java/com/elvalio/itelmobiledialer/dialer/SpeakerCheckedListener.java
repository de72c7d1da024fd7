/*
 * Passes the speaker button's new checked state to setSpeaker of the activity given at
 * construction; it runs on every change, also when code calls setChecked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Speaker button of the call screen.
 */
public class SpeakerCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final CallFrameGUIActivity activity;

    public SpeakerCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setSpeaker(isChecked);
    }
}
