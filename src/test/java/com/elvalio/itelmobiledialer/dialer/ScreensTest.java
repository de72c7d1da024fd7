/*
 * Opens the app's screens along the paths the app itself uses and checks that a view of each
 * screen's layout is present. open takes the next Intent from Robolectric's record of started
 * activities, checks its class and builds that activity from it, so each click must come before
 * the open that consumes its Intent. rootTabs switches the root's tab host, morePageAndItsScreens
 * presses the more page's buttons by position and swaps the money screen's fragments, and
 * smsThread builds the SMS thread screen from an Intent that holds a number.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;


import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.mobilemoney.TransferDialogFragment;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Each screen opens the way the app opens it and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        SIPProvider.callState = CallState.READY;
        TestApp.saveAccount("1001", "secret", "7");
        root = TestApp.start();
    }

    /** Runs the activity the app started last, checking it is of this type. */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through creation to resume so its layout exists; the idle then
        // runs the work it posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rootTabs() {
        assertNotNull(root.getCurrentActivity().findViewById(R.id.number));
        // Tab 1 hosts PhoneBookActivity and tab 2 the call log list, which is looked up only after
        // idling.
        root.getTabHost().setCurrentTab(1);
        assertTrue(root.getCurrentActivity() instanceof PhoneBookActivity);
        assertNotNull(root.getCurrentActivity().findViewById(R.id.tabLayout));
        root.getTabHost().setCurrentTab(2);
        TestApp.idle();
        assertNotNull(root.getCurrentActivity().findViewById(R.id.list_call_logs));
    }

    @Test
    public void morePageAndItsScreens() {
        ((ITelMobileDialerGUI) root.getCurrentActivity()).onMoreClick(null);
        // The more page's buttons are the children of the first view under its content root, used
        // below by index.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) open(MorePageActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        // Settings shows the saved account's user name, 1001 from setUp.
        assertEquals("1001", text(open(SettingsActivity.class), R.id.username));
        buttons.getChildAt(1).performClick();
        assertNotNull(open(PasswordChangeDialogue.class).findViewById(R.id.old_password));
        buttons.getChildAt(3).performClick();
        assertNotNull(open(SignupActivity.class).findViewById(R.id.signup));

        // The money button is pressed last, so the remaining Intents are consumed in the order the
        // screens were opened.
        buttons.getChildAt(2).performClick();
        MoneyTransferActivity money = open(MoneyTransferActivity.class);
        money.findViewById(R.id.new_money_transfer).performClick(); // the transaction log's button
        TestApp.idle();
        assertNotNull(money.findViewById(R.id.submit_button)); // the input form
        // The confirmation page, as the amount answer of the money server shows it.
        money.getSupportFragmentManager().beginTransaction()
                .replace(R.id.money_transfer_container, new TransferDialogFragment()).commit();
        // Idling runs the committed transaction, so the confirmation page's views exist before
        // confirm_button is looked up.
        TestApp.idle();
        assertNotNull(money.findViewById(R.id.confirm_button));
    }

    @Test
    public void smsThread() {
        // As a contact's "message" entry opens it.
        ShowSMSDetailsActivity sms = Robolectric.buildActivity(ShowSMSDetailsActivity.class,
                new Intent(root, ShowSMSDetailsActivity.class).putExtra("number", "+1 555-0103")).setup().get();
        // The number "+1 555-0103" is shown in its digits form, 15550103, as the contact name.
        assertEquals("15550103", text(sms, R.id.contact_name));
        assertNotNull(sms.findViewById(R.id.sms_list));
    }
}
