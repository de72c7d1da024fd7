package helpers;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

/**
 * The language dialog dismissed with back: the spinner goes back to the saved language.
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {

    private final SettingsActivity activity;

    public DialogCancelListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        SettingsActivity.syncLanguageSpinner(activity);
    }
}
