package com.elvalio.itelmobiledialer.dialer;

/**
 * Outgoing gain bar of the call screen: the label of the chosen level turns green and the level
 * goes to the call's audio, as on the incoming one.
 */
public class OutControlSeekListener extends InControlSeekListener {

    public OutControlSeekListener(CallFrameGUIActivity activity) {
        super(activity);
    }
}
