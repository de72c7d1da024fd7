/*
 * Queries every phone row of the device contacts and copies each into an in-memory cursor. Its _id
 * column holds the contact id, so several rows may share one _id.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import androidx.loader.content.CursorLoader;

/**
 * Loader 1 of ContactsFragment: one row per phone number of the device contacts, with the
 * columns _id (contact id), number, presencestate and presencenote.
 */
final class ContactsLoader extends CursorLoader {

    ContactsLoader(ContactsFragment fragment, Context context) {
        super(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_PRESENCE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_STATUS}, null, null, null);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor phones = super.loadInBackground();
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "number", "presencestate", "presencenote"});
        while (phones.moveToNext()) {
            // Columns are read by position in the projection's order: contact id, number, presence
            // as an int, and status text.
            cursor.addRow(new Object[]{phones.getLong(0), phones.getString(1), phones.getInt(2), phones.getString(3)});
        }
        // The provider cursor is closed once copied, so only the copy reaches the caller.
        phones.close();
        return cursor;
    }
}
