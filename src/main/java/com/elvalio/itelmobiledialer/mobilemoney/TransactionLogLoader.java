/*
 * Supplies the transaction log's rows as a cursor through a loader, so the database query runs off
 * the main thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.CallLogManager;

/**
 * Loads the money transactions (newest first) for TransactionLogFragment.
 */
final class TransactionLogLoader extends CursorLoader {

    TransactionLogLoader(TransactionLogFragment fragment, Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        // Runs on a worker thread. The returned cursor goes to the loader callbacks of whoever
        // started the loader.
        return CallLogManager.getInstance(getContext()).getTransactions();
    }
}
