package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

/**
 * Incoming gain bar of the call screen (and, as OutControlSeekListener, the outgoing one): the
 * label of the chosen level turns green and the level goes to the call's audio.
 */
public class InControlSeekListener implements SeekBar.OnSeekBarChangeListener {

    private final CallFrameGUIActivity activity;

    public InControlSeekListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        CallFrameGUIActivity.resetControlLabel(activity, seekBar);
        CallFrameGUIActivity.setControlLabel(activity, seekBar, progress);
        CallFrameGUIActivity.setGain(activity, seekBar, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
