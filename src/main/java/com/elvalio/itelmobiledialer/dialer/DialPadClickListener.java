package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.live_call_76786.R;

/**
 * A dial pad key: plays its tone and enters its character at the cursor. A number selected as a
 * whole is replaced.
 */
public class DialPadClickListener implements View.OnClickListener {

    private final ITelMobileDialerGUI activity;

    public DialPadClickListener(ITelMobileDialerGUI activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String digit = ((TextView) v.findViewById(R.id.textNumber)).getText().toString();
        // Tones 0 to 9 are the digits, 10 is '*' and 11 is '#'.
        int tone = digit.equals("*") ? 10 : digit.equals("#") ? 11 : Integer.parseInt(digit);
        ITelMobileDialerGUI.clearSelectedNumber(activity);
        activity.playTone(tone);
        activity.appendDigit(digit);
    }
}
