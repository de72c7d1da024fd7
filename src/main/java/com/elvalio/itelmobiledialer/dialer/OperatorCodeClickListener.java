package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK of the operator code dialog (3): saves the code and asks the engine to register again.
 */
public class OperatorCodeClickListener implements DialogInterface.OnClickListener {

    private final ITelMobileDialerGUI activity;
    private final EditText input;

    public OperatorCodeClickListener(ITelMobileDialerGUI activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.prefs.edit().putString("op_code", input.getText().toString()).commit();
        ITelMobileDialerGUI.retryConnection(activity);
    }
}
