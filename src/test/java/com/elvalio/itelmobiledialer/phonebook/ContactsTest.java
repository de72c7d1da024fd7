/*
 * Drives the contacts tab of RootActivity under Robolectric: contacts are added through TestApp
 * after start, the tab is opened and settled, and the laid-out list rows are read back as text by
 * rows() and as drawable resource ids by picture(). The test checks that rows are grouped under
 * one header per letter, that the second pager page lists only the contacts added with 1 as third
 * argument, that search narrows the list, and that picking "Call" on a contact starts
 * CallFrameGUIActivity with the number stripped to digits.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static com.elvalio.itelmobiledialer.TestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

/** The contacts tab of RootActivity. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The rows as the list shows them, a header before its row: "A:alice Smith;". */
    private static String rows(ContactsFragment fragment) {
        // Reads only the children the ListView has laid out, so a row scrolled off screen would be
        // missing from the result.
        ListView list = fragment.getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row shows its header only when it opens a new letter, so alice and Anna share one
            // "A:" prefix.
            if (row.findViewById(R.id.head).getVisibility() == View.VISIBLE) {
                rows.append(((TextView) row.findViewById(R.id.header)).getText()).append(':');
            }
            rows.append(((TextView) row.findViewById(R.id.tvName)).getText()).append(';');
        }
        return rows.toString();
    }

    private static int picture(ContactsFragment fragment, int row) {
        ImageView image = fragment.getListView().getChildAt(row).findViewById(R.id.contact_image);
        // The id the shadow recorded for a resource drawable; once Glide has put Anna's photo in,
        // it differs from R.drawable.person, which the waiting loop below relies on.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void contactsShowUnderLettersFilterAndCall() throws Exception {
        TestApp.saveAccount("1001", "secret", "7");
        RootActivity root = TestApp.start();
        // Bob is added first, yet the list shows him last: the list sorts by name and ignores
        // case.
        TestApp.addContact("Bob Brown", "+1 555 0102", 0, false);
        TestApp.addContact("alice Smith", "555-0101", 1, false);
        TestApp.addContact("Anna Lee", "5550103", 1, true);

        root.getTabHost().setCurrentTab(1);
        settle();
        PhoneBookActivity book = (PhoneBookActivity) root.getCurrentActivity();
        // Page 0 of the pager holds every contact; page 1 is checked after its tab is selected.
        ContactsFragment all = (ContactsFragment) book.pagerAdapter.getItem(0);
        // One header a letter, whatever the case of the names.
        assertEquals("A:alice Smith;Anna Lee;B:Bob Brown;", rows(all));
        // Anna's row shows her photo once Glide has loaded it, the others the person picture.
        for (int i = 0; i < 20 && picture(all, 1) == R.drawable.person; i++) {
            // Up to 20 settles give Glide time to deliver the photo; the loop just stops if it
            // never does.
            settle();
        }
        assertEquals(R.drawable.person, picture(all, 0));
        // Anna's loaded photo is identified by its intrinsic width of 40 rather than by a resource
        // id.
        assertEquals(40, ((ImageView) all.getListView().getChildAt(1).findViewById(R.id.contact_image)).getDrawable().getIntrinsicWidth());
        assertEquals(R.drawable.person, picture(all, 2));
        book.tabLayout.getTabAt(1).select();
        settle();
        assertEquals("A:alice Smith;Anna Lee;", rows((ContactsFragment) book.pagerAdapter.getItem(1)));

        book.tabLayout.getTabAt(0).select();
        ((EditText) all.getView().findViewById(R.id.searchText)).setText("bro");
        // "bro" matches "Bob Brown" although the case differs.
        settle();
        assertEquals("B:Bob Brown;", rows(all));

        // Tap the contact, then "Call <number>": the dial pad places the call.
        SIPProvider.callState = CallState.READY;
        all.getListView().getChildAt(0).findViewById(R.id.content).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // "+1 555 0102" is shown and dialled as "15550102": the plus sign and spaces are dropped.
        assertEquals("Call 15550102", items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        settle();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("15550102", call.getStringExtra("number"));
    }
}
