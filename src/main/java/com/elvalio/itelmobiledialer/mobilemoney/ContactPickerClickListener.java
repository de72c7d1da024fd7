/*
 * A click on the transfer form's contact button opens the device contact list, and the result goes
 * back to the fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Picks a contact for the transaction number (request 12321, see CountryTransferFragment.onActivityResult).
 */
final class ContactPickerClickListener implements View.OnClickListener {
    final CountryTransferFragment page;

    ContactPickerClickListener(CountryTransferFragment page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        // Code 12321 lets onActivityResult tell this pick apart from the notification-number pick,
        // which uses 12323.
        page.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 12321);
    }
}
