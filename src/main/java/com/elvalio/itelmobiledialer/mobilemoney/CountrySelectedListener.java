/*
 * Follows the transfer form's country spinner. It records the chosen position on the form, stores
 * that country's dial code in the shared pending transaction, and starts the service-type request
 * for it.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * A chosen country becomes the transfer's country and asks the server for its service types.
 */
final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
    final CountryTransferFragment page;

    CountrySelectedListener(CountryTransferFragment page) {
        this.page = page;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        page.countryPosition = position;
        // The spinner position indexes the activity's countries list, so both must be in the same
        // order. The int dial code becomes a string, so 44 gives "44".
        MoneyTransferActivity.transactionInfo.countryCode =
                "" + ((MoneyTransferActivity) page.getActivity()).countries.get(position).getCode();
        CountryTransferFragment.requestServiceType(page, position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
