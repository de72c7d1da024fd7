/*
 * Resolves a picked contact uri to a phone number in two provider queries: first the contact's
 * _ID, then that contact's phone rows, of which only the first is used. getInstance hands out one
 * shared instance.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads the number of a contact picked from the contacts (a ContactsContract.Contacts uri).
 */
public class PickedContactHelper {
    private static PickedContactHelper instance;

    public static synchronized PickedContactHelper getInstance() {
        if (instance == null) {
            instance = new PickedContactHelper();
        }
        return instance;
    }

    /** The first phone number of the contact, null when it has none. */
    public String getPhoneNumber(Context context, Uri contactUri) {
        Cursor contact = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        String number = null;
        if (contact.moveToFirst()) {
            // Phone rows are matched by CONTACT_ID through a bound argument; when the contact has
            // several numbers, the first row in the provider's order wins.
            Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact.getString(0)}, null);
            if (phones.moveToFirst()) {
                number = phones.getString(0);
            }
            phones.close();
        }
        contact.close();
        return number;
    }
}
