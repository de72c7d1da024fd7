package listeners;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;

/**
 * The add button of the contact list opens the system editor for a new contact.
 */
public class AddContactClickListener implements View.OnClickListener {
    private final ContactsFragment fragment;

    public AddContactClickListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
    }
}
