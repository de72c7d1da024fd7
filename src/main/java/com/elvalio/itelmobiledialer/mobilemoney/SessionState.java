package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.live_call_76786.R;

/**
 * The money transfer session: the dialer account that signs the requests, the money server's
 * address and the progress dialogs the pages share.
 */
final class SessionState {
    static ProgressDialog progressDialog;
    static ProgressDialog statusDialog;
    static String username = "";
    static String password = "";
    static String host;
    static int port;
    private static SessionState instance;
    private final Context context;

    private SessionState(Context context) {
        this.context = context.getApplicationContext();
    }

    static SessionState getInstance(Context context) {
        if (instance == null)
            instance = new SessionState(context);
        return instance;
    }

    /**
     * Starts over: reads the account saved in settings and the server address again, forgets the
     * server's session and request codes and closes the connection.
     */
    void reset() {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        host = context.getString(R.string.money_server_host);
        port = context.getResources().getInteger(R.integer.money_server_port);
        RequestSender.sessionId = "";
        RequestSender.requestCode = "";
        MoneyTransferActivity.transferClient.close();
    }
}
