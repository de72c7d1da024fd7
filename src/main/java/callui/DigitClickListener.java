package callui;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

/**
 * A key of the call screen's DTMF pad; index is the key's place on the pad, 1..12 row by row.
 */
public class DigitClickListener implements View.OnClickListener {

    private final CallFrameGUIActivity activity;
    private final int index;

    public DigitClickListener(CallFrameGUIActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        CallFrameGUIActivity.sendDtmfDigit(activity, index);
    }
}
