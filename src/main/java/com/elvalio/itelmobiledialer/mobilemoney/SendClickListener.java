/*
 * Validates the send form of a CountryTransferFragment when its button is clicked, then either
 * starts a request task or flags the first bad input. Each click re-reads the account number,
 * amount and notification number from the fragment's views and stores the strings, plus an amount
 * status code, back onto the fragment. Valid input starts AmountRequestTask when the transfer
 * client is connected and BankListTask when it is not. Invalid input gives one field the error
 * background, resets the other two and shows a message dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.live_call_76786.R;

final class SendClickListener implements View.OnClickListener {
    /**
     * Fragment whose views are read and whose fields are written on each click; the constructor
     * sets it once.
     */
    final CountryTransferFragment page;

    @Override
    public void onClick(View v) {
        // Each check below can only clear this flag, so a single failure makes the whole form
        // invalid, whatever the later checks find.
        boolean valid = true;

        if (this.page.countryNames.size() == 0) {
            valid = false;
        }
        this.page.transactionNumber = this.page.transactionNumberField.getText().toString();

        if (this.page.transactionNumber.length() == 0) {
            valid = false;
        }
        this.page.amountText = this.page.amountField.getText().toString();

        // amountCheck records the amount check: 0 means zero, 1 means non-zero, and -1 means the
        // text is not a number. It is only set when the text is non-empty.
        if (this.page.amountText.length() != 0) {
            try {
                // The text is parsed twice with the same result. For example, "0.00" and "-0" both
                // compare equal to 0.0f and give amountCheck 0, "12.5" gives 1, and "12,5" throws,
                // so the catch sets -1.
                valid = valid && !(Float.parseFloat(this.page.amountText) == 0.0f);

                if(Float.parseFloat(this.page.amountText) == 0.0f) {
                    this.page.amountCheck = 0;
                } else {
                    this.page.amountCheck = 1;
                }
            } catch (NumberFormatException e) {
                this.page.amountCheck = -1;
                valid = false;
            }

        } else {
            valid = false;
        }

        // The notification number is stored but never checked, so an empty value does not block
        // sending.
        this.page.notificationNumber = this.page.notificationNumberField.getText().toString();

        if (valid) {

            // A live session sends straight away. Without one, BankListTask runs instead.
            if(MoneyTransferActivity.transferClient.isConnected()){
                this.page.new AmountRequestTask().execute();
            } else {
                this.page.new BankListTask().execute();
            }

        } else if (this.page.countryNames.size() == 0) {
            this.page.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
            this.page.transactionTypeSpinner.requestFocus();
            this.page.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.page.amountField.setBackgroundResource(R.drawable.edit_text_background);
            CountryTransferFragment.showMessageDialog(this.page, this.page.getString(R.string.not_available));
        } else if (this.page.transactionNumber.length() == 0) {
            this.page.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.page.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
            this.page.accountNumberHolder.requestFocus();
            this.page.amountField.setBackgroundResource(R.drawable.edit_text_background);
            CountryTransferFragment.showMessageDialog(this.page, this.page.getString(R.string.give_account_number));
        } else if (this.page.amountText.length() == 0) {
            this.page.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.page.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.page.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
            this.page.amountField.requestFocus();
            CountryTransferFragment.showMessageDialog(this.page, this.page.getString(R.string.give_amount));
        } else if(this.page.amountCheck == 0){
            this.page.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.page.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.page.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
            this.page.amountField.requestFocus();
            CountryTransferFragment.showMessageDialog(this.page, this.page.getString(R.string.zero_amount_alert));
        } else if(this.page.amountCheck == -1){
            this.page.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.page.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.page.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
            this.page.amountField.requestFocus();
            CountryTransferFragment.showMessageDialog(this.page, this.page.getString(R.string.invalid_amount));
        }
    }

    SendClickListener(CountryTransferFragment page) {
        this.page = page;
    }
}
