package helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

/**
 * Runs once, 10 s after the dial pad starts, and asks for what is missing: a network (dialog 12),
 * else the account credentials (dialog 13), else the operator code (dialog 3).
 */
public class DialerStartupTask implements Runnable {

    private final ITelMobileDialerGUI activity;

    public DialerStartupTask(ITelMobileDialerGUI activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            activity.showDialog(12);
        } else if (activity.prefs.getString("username", "").length() == 0
                || activity.prefs.getString("password", "").length() == 0) {
            activity.showDialog(13);
        } else if (activity.prefs.getString("op_code", "").length() == 0) {
            activity.showDialog(3);
        }
    }
}
