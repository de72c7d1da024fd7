package com.elvalio.itelmobiledialer.dialer;

/**
 * Posted once the call screen is laid out: puts the DTMF keypad in its hidden state.
 */
public class KeyPadInitTask implements Runnable {

    private final CallFrameGUIActivity activity;

    public KeyPadInitTask(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CallFrameGUIActivity.hideKeyPadForActivity(activity);
    }
}
