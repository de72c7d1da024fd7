/*
 * Runnable that shows the connection-closed alert through MoneyTransferActivity.showAlert on its
 * ConnectionClosedHandler's activity, which is read when run executes rather than at construction.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.live_call_76786.R;

final class ConnectionClosedAlertRunnable implements Runnable {
    final MoneyTransferActivity.ConnectionClosedHandler owner;

    ConnectionClosedAlertRunnable(MoneyTransferActivity.ConnectionClosedHandler handler) {
        owner = handler;
    }

    @Override
    public final void run() {
        MoneyTransferActivity.showAlert(owner.activity,
                owner.activity.getString(R.string.connection_closed_alert));
    }
}
