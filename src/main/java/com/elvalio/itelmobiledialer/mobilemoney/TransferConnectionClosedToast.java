/*
 * Reads owner.activity only when run executes, not at construction. Like any Toast.makeText call,
 * run needs a thread with a Looper, such as the main thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.live_call_76786.R;

/**
 * Shows a short connection-closed toast on the activity held by TransferConnectionClosedHandler.
 */
final class TransferConnectionClosedToast implements Runnable {
    final MoneyTransferActivity.TransferConnectionClosedHandler owner;

    TransferConnectionClosedToast(MoneyTransferActivity.TransferConnectionClosedHandler handler) {
        owner = handler;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.activity, R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
