/*
 * A click on the notification-number button opens the device contact list, and the fragment
 * receives the chosen contact.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Picks a contact for the notification number (request 12323, see CountryTransferFragment.onActivityResult).
 */
final class NotificationContactPickerClickListener implements View.OnClickListener {
    final CountryTransferFragment page;

    NotificationContactPickerClickListener(CountryTransferFragment page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        // Code 12323 lets onActivityResult tell this pick apart from the transaction-number pick,
        // which uses 12321.
        page.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 12323);
    }
}
