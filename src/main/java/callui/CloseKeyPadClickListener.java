/*
 * Hides the call screen's DTMF keypad when its close button is clicked, by passing the activity
 * given at construction to CallFrameGUIActivity.hideKeyPadForActivity.
 */
package callui;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

/**
 * Close button of the call screen's DTMF pad.
 */
public class CloseKeyPadClickListener implements View.OnClickListener {

    private final CallFrameGUIActivity activity;

    public CloseKeyPadClickListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CallFrameGUIActivity.hideKeyPadForActivity(activity);
    }
}
