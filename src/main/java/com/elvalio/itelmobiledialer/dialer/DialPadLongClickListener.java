/*
 * Turns a long press on the dial pad's 0 key into a '+', reading the key's label from its
 * textNumber view; a number selected as a whole is cleared first.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.live_call_76786.R;

/**
 * A long press on 0 enters '+'. Other keys are left to their click listener.
 */
public class DialPadLongClickListener implements View.OnLongClickListener {

    private final ITelMobileDialerGUI activity;

    public DialPadLongClickListener(ITelMobileDialerGUI activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        if (!((TextView) v.findViewById(R.id.textNumber)).getText().toString().equals("0")) {
            // Leaving the press unconsumed lets the key's click still enter its digit.
            return false;
        }
        ITelMobileDialerGUI.clearSelectedNumber(activity);
        activity.appendDigit("+");
        return true;
    }
}
