/*
 * A tap on a contact row reads that contact's phone numbers from the contacts provider and shows a
 * dialog with two entries per number. The choice goes either to the dial pad through a local
 * broadcast or to the SMS details screen. The number list and the entry list are built together,
 * which lets the dialog's index find its number.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.util.ArrayList;

import broadcast.LocalBroadcastHelper;
import database.CallLogManager;

/**
 * A tap on a contact offers, for each of its numbers, a call through the dial pad and its SMS
 * thread.
 */
final class ContactClickListener implements View.OnClickListener {
    private final String displayName;
    private final long contactId;

    /**
     * Only the name and id are kept. The name titles the dialog and the id filters the phone
     * query.
     */
    ContactClickListener(ContactsFragment.ContactsAdapter adapter, String displayName, long contactId, String photoUrl) {
        this.displayName = displayName;
        this.contactId = contactId;
    }

    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        // Selects the Phone rows whose CONTACT_ID equals this contact. Only NUMBER is projected,
        // so it is read as column 0.
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        final ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> items = new ArrayList<>();
        // Each number adds one entry to numbers and two to items, call then message, so item i
        // belongs to number i/2. A contact without numbers gives an empty list.
        while (phones.moveToNext()) {
            String number = CallLogManager.getInstance(context).formatNumber(phones.getString(0));
            numbers.add(number);
            items.add(context.getString(R.string.call_number, number));
            items.add(context.getString(R.string.message_number, number));
        }
        phones.close();
        new AlertDialog.Builder(context)
                .setTitle(displayName)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, which 3 is odd, so it is the message entry, and 3/2 = 1
                        // picks the second number.
                        String number = numbers.get(which / 2);
                        if (which % 2 == 0) {
                            // The dial pad places the call as if the number had been typed.
                            Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
                            intent.putExtra("startcall", number);
                            LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
                        } else {
                            context.startActivity(new Intent(context, ShowSMSDetailsActivity.class).putExtra("number", number));
                        }
                    }
                })
                .show();
    }
}
