/*
 * Handles the confirm button of the transfer password dialog. When the transfer client is
 * connected and the typed password equals the stored "password" preference, it replaces the
 * password dialog with a progress dialog, marks a transaction as in progress, arms a one-minute
 * timeout and starts a TransferTask. A wrong password keeps the dialog open with an error, and a
 * lost connection replaces it with a message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.elvalio.mobiledialer.live_call_76786.R;

final class PasswordConfirmClickListener implements View.OnClickListener {
    final TransferDialogFragment fragment;

    PasswordConfirmClickListener(TransferDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (MoneyTransferActivity.transferClient.isConnected()) {
            String passwordFromPref = fragment.getActivity()
                    .getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .getString("password", "");
            if (fragment.confirmationPassword.getText().toString().equals(passwordFromPref)) {
                fragment.passwordDialog.dismiss();
                String waitMessage = fragment
                        .getString(R.string.your_transaction_is_processing);
                // The progress dialog is kept in a static field so the timeout below can find and
                // dismiss it. It is indeterminate with an empty title, and its message is set just
                // after.
                TransferDialogFragment.progressDialog = ProgressDialog.show(
                        fragment.getActivity(), "",
                        "", true);
                TransferDialogFragment.progressDialog.setMessage(waitMessage);

                // TransactionLogFragment reads this flag and does not start pending-status checks
                // while it is true.
                MoneyTransferActivity.transactionInProgress = true;

                // give up waiting for the result after one minute
                fragment.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // If the dialog has already been dismissed, the timeout does nothing.
                        // Otherwise it reports that the result is still pending, clears the
                        // in-progress flag and resets the session state.
                        if (TransferDialogFragment.progressDialog != null
                                && TransferDialogFragment.progressDialog
                                .isShowing()) {
                            TransferDialogFragment.progressDialog.dismiss();
                            TransferDialogFragment.showMessageDialog(
                                    fragment,
                                    fragment.getString(R.string.your_transaction_is_processing_check_status_later),
                                    false);

                            MoneyTransferActivity.transactionInProgress = false;

                            SessionState.getInstance(
                                    fragment.getActivity()).reset();
                        }
                    }
                }, 60000L);

                // The task starts only after the timeout is armed, and the inner-class instance is
                // bound to this fragment.
                fragment.new TransferTask().execute();
            } else {
                // The password dialog stays open here, with the error text and the error
                // background on the field.
                fragment.errorMessageHolder
                        .setText(R.string.password_is_not_correct);
                fragment.confirmationPassword
                        .setBackgroundResource(R.drawable.edit_text_background_error);
            }
        } else {

            fragment.passwordDialog.dismiss();
            TransferDialogFragment.showMessageDialog(fragment,
                    fragment.getString(R.string.not_connected_to_server), true);
        }
    }
}
