package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * OK button of the message dialogs of the money pages. With shouldFinish the transfer is over and
 * the screen goes back to the transaction log; otherwise the dialog just closes.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
    final Fragment fragment;
    final boolean shouldFinish;

    DialogOkListener(CountryTransferFragment fragment) {
        this.fragment = fragment;
        this.shouldFinish = false;
    }

    DialogOkListener(TransferDialogFragment fragment, boolean shouldFinish) {
        this.fragment = fragment;
        this.shouldFinish = shouldFinish;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (shouldFinish)
            ((MoneyTransferActivity) fragment.getActivity()).showFragment(new TransactionLogFragment());
    }
}
