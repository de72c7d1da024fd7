package com.elvalio.itelmobiledialer.mobilemoney;

import androidx.loader.app.LoaderManager;

/**
 * Reloads the transaction log after new statuses were stored.
 */
final class RefreshPendingRunnable implements Runnable {
    final TransactionLogFragment fragment;

    RefreshPendingRunnable(TransactionLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
    }
}
