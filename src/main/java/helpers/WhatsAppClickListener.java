package helpers;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

/**
 * The WhatsApp row of the settings opens a chat with the support number.
 */
public class WhatsAppClickListener implements View.OnClickListener {

    private final SettingsActivity activity;

    public WhatsAppClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SettingsActivity.openWhatsApp(activity);
    }
}
