package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

/**
 * Outgoing gain bar of the call screen: the label of the chosen level turns green.
 */
public class OutControlSeekListener implements SeekBar.OnSeekBarChangeListener {

    private final CallFrameGUIActivity activity;

    public OutControlSeekListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        CallFrameGUIActivity.resetControlLabel(activity, seekBar);
        CallFrameGUIActivity.setControlLabel(activity, seekBar, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
