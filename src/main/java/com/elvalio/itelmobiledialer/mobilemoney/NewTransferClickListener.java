package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Starts a new transfer from the transaction log: an empty input form and a new session.
 */
final class NewTransferClickListener implements View.OnClickListener {
    final TransactionLogFragment fragment;

    NewTransferClickListener(TransactionLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
        activity.previousFragment = "MoneyTransferReportFragment";
        activity.showFragment(new CountryTransferFragment());
        activity.login();
    }
}
