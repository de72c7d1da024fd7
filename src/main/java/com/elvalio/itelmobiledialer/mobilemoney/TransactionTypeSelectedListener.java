/*
 * Maps the service-type spinner's position to a type name and hands it to the form, which updates
 * its account-type choices.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * A chosen transaction (service) type fills the account types offered for it.
 */
final class TransactionTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final CountryTransferFragment page;

    TransactionTypeSelectedListener(CountryTransferFragment page) {
        this.page = page;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the form's transactionTypeNames, so that list must match the
        // spinner's items in order.
        page.selectServiceType(page.transactionTypeNames.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
