package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Back button of the confirmation page: the input form opens again with the chosen values.
 */
final class BackButtonListener implements View.OnClickListener {
    final TransferDialogFragment fragment;

    BackButtonListener(TransferDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
        activity.previousFragment = "MoneyTransferConfirmFragment";
        activity.showFragment(new CountryTransferFragment());
    }
}
