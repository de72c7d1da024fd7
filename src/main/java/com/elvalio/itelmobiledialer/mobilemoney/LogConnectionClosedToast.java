/*
 * Holds the handler rather than its activity, so owner.activity is read when run executes.
 * Toast.makeText needs a thread with a Looper, such as the main thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.live_call_76786.R;

/**
 * Shows the same short connection-closed toast on LogConnectionClosedHandler's activity.
 */
final class LogConnectionClosedToast implements Runnable {
    final MoneyTransferActivity.LogConnectionClosedHandler owner;

    LogConnectionClosedToast(MoneyTransferActivity.LogConnectionClosedHandler handler) {
        owner = handler;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.activity, R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
