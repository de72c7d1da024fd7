package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/**
 * "Cancel" of the number-not-valid question: closes it so the number can be corrected.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
