package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 12: the contacts tab of RootActivity. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** As a contacts app adds one: a raw contact, then its name and phone data rows. */
    private static void addContact(String name, String number, int starred) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.STARRED, starred);
        long id = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        values.remove(StructuredName.DISPLAY_NAME);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** Lets the loaders' background threads finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The rows as the list shows them, a header before its row: "A:alice Smith;". */
    private static String rows(ContactsFragment fragment) {
        ListView list = fragment.getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.head).getVisibility() == View.VISIBLE) {
                rows.append(((TextView) row.findViewById(R.id.header)).getText()).append(':');
            }
            rows.append(((TextView) row.findViewById(R.id.tvName)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void contactsShowUnderLettersFilterAndCall() throws Exception {
        TestApp.saveAccount("1001", "secret", "7");
        RootActivity root = TestApp.start();
        addContact("Bob Brown", "+1 555 0102", 0);
        addContact("alice Smith", "555-0101", 1);
        addContact("Anna Lee", "5550103", 1);

        root.getTabHost().setCurrentTab(1);
        settle();
        PhoneBookActivity book = (PhoneBookActivity) root.getCurrentActivity();
        ContactsFragment all = (ContactsFragment) book.pagerAdapter.getItem(0);
        // One header a letter, whatever the case of the names.
        assertEquals("A:alice Smith;Anna Lee;B:Bob Brown;", rows(all));
        book.tabLayout.getTabAt(1).select();
        settle();
        assertEquals("A:alice Smith;Anna Lee;", rows((ContactsFragment) book.pagerAdapter.getItem(1)));

        book.tabLayout.getTabAt(0).select();
        ((EditText) all.getView().findViewById(R.id.searchText)).setText("bro");
        settle();
        assertEquals("B:Bob Brown;", rows(all));

        // Tap the contact, then "Call <number>": the dial pad places the call.
        SIPProvider.callState = CallState.READY;
        all.getListView().getChildAt(0).findViewById(R.id.content).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Call 15550102", items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        settle();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("15550102", call.getStringExtra("number"));
    }
}
