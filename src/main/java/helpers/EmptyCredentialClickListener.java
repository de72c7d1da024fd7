/*
 * Opens SettingsActivity over the dial pad when the user accepts the dialog; the dialog and the
 * clicked button are not consulted.
 */
package helpers;

import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

/**
 * "Yes" of the no-credentials dialog (13): opens the settings to enter username and password.
 */
public class EmptyCredentialClickListener implements DialogInterface.OnClickListener {

    private final ITelMobileDialerGUI activity;

    public EmptyCredentialClickListener(ITelMobileDialerGUI activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dial pad activity serves as the Context for the intent, so settings start in its
        // task.
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
