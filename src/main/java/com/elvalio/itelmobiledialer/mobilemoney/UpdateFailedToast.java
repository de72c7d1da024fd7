/*
 * Runnable that shows a long update-failed toast on the TransferFailureHandler's activity. Unlike
 * the connection-closed toasts it uses LENGTH_LONG, and it needs a Looper thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.live_call_76786.R;

final class UpdateFailedToast implements Runnable {
    final MoneyTransferActivity.TransferFailureHandler owner;

    UpdateFailedToast(MoneyTransferActivity.TransferFailureHandler transferFailureHandler) {
        owner = transferFailureHandler;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.activity, R.string.update_failed_alert,
                Toast.LENGTH_LONG).show();
    }
}
