/*
 * Opens the transfer password dialog only while the transfer client is connected, and otherwise
 * shows the not-connected message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.live_call_76786.R;

final class ShowTransferDialogClickListener implements View.OnClickListener {
    final TransferDialogFragment fragment;

    ShowTransferDialogClickListener(TransferDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (MoneyTransferActivity.transferClient.isConnected()) {
            fragment.passwordDialog.show();
            // Clears the text, error message and error background that a failed attempt in
            // PasswordConfirmClickListener may have left.
            fragment.confirmationPassword.setText("");
            fragment.errorMessageHolder.setText("");
            fragment.confirmationPassword
                    .setBackgroundResource(R.drawable.edit_text_background);
        } else {
            TransferDialogFragment.showMessageDialog(fragment,
                    fragment.getString(R.string.not_connected_to_server), true);
        }
    }
}
