package helpers;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

/**
 * OK of the language dialog: saves the chosen position and restarts the app in that language.
 */
public class LanguageConfirmListener implements DialogInterface.OnClickListener {

    private final SettingsActivity activity;
    private final int position;

    public LanguageConfirmListener(SettingsActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity.restartForLanguage(activity, position);
    }
}
