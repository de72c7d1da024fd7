package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * The operator code dialog (3) dismissed without a code: the dialer cannot work, so the app exits.
 */
public class OperatorCodeCancelListener implements DialogInterface.OnCancelListener {

    private final ITelMobileDialerGUI activity;

    public OperatorCodeCancelListener(ITelMobileDialerGUI activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ITelMobileDialerGUI.exitApp(activity);
    }
}
