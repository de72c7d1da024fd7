package com.elvalio.itelmobiledialer.sms;

import static com.elvalio.itelmobiledialer.TestApp.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import database.CallLogManager;
import stubs.operator.OperatorStandIn;
import stubs.phone.PhoneStandIn;

/** SMS threads of the app (account 1001) through the operator stand-in's switch, far-end phone 1002. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private OperatorStandIn operator;
    private PhoneStandIn phone;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        operator = new OperatorStandIn(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.operator_server_url)).getPort(), 0);
        operator.load("operator 7\nname=Example Telecom\naccount 7 1001 secret 12.50 USD\naccount 7 1002 secret 5.00 USD\n");
        phone = new PhoneStandIn("localhost", operator.sipPort(), "7", "1002", "secret");
        SIPProvider.getInstance().reset();
        TestApp.saveAccount("1001", "secret", "7");
        root = TestApp.start();
        TestApp.addContact("Far End", "1002", 0, false);
        TestApp.addContact("Nobody", "1009", 0, false);
        waitForFrames(() -> SIPProvider.registered && operator.isRegistered("7", "1002"));
    }

    @After
    public void tearDown() throws Exception {
        SIPProvider.getInstance().stop();
        phone.stop();
        operator.stop();
    }

    private ListView contacts() {
        return root.getCurrentActivity().findViewById(android.R.id.list);
    }

    /** The contacts tab, a tap on the contact of the row, then "Message <number>": its thread. */
    private ShowSMSDetailsActivity openThread(int row) throws InterruptedException {
        root.getTabHost().setCurrentTab(1);
        waitForFrames(() -> contacts() != null && contacts().getChildCount() == 2);
        contacts().getChildAt(row).findViewById(R.id.content).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ShowSMSDetailsActivity.class, intent).setup().get();
    }

    /** Types the text after what the field holds and taps Send. */
    private static void send(ShowSMSDetailsActivity thread, String text) {
        ((EditText) thread.findViewById(R.id.sms_message_text)).append(text);
        thread.findViewById(R.id.send_sms).performClick();
    }

    /** The thread's last row as shown: its text and its icon, e.g. "Hi sms_successful". */
    private static String lastRow(ShowSMSDetailsActivity thread) {
        ListView list = thread.findViewById(R.id.sms_list);
        View row = list.getChildAt(list.getChildCount() - 1);
        return row == null ? "" : ((TextView) row.findViewById(R.id.content_text)).getText() + " " + thread.getResources()
                .getResourceEntryName(shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getDrawable()).getCreatedFromResId());
    }

    /** A message typed with an emoticon reaches the far end, pending then sent; to a number unknown to the switch it fails. */
    @Test
    public void sendFromThread() throws Exception {
        // The type of the thread's last message at each change of the store, as it is made.
        List<Integer> types = new CopyOnWriteArrayList<>();
        root.getContentResolver().registerContentObserver(CallLogManager.MESSAGES_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                try (Cursor last = CallLogManager.getInstance(root).getMessages("1002", 1)) {
                    types.add(last.moveToFirst() ? last.getInt(4) : -1);
                }
            }
        });
        ShowSMSDetailsActivity thread = openThread(0);
        thread.findViewById(R.id.button_emoticon).performClick();
        GridView emoticons = thread.findViewById(R.id.emo_pad);
        emoticons.getAdapter().getView(0, null, emoticons).performClick();
        send(thread, " Hi");
        waitForFrames(() -> phone.events().contains("message from 1001: :) Hi") && lastRow(thread).equals(":) Hi sms_successful"));
        assertEquals(Arrays.asList(2, 0), types);

        ShowSMSDetailsActivity unknown = openThread(1);
        send(unknown, "Hello?");
        waitForFrames(() -> lastRow(unknown).equals("Hello? sms_failed"));
    }

    /** The thread of a number that no contact has sends to that number; its delete removes it, also after another thread opened. */
    @Test
    public void threadOfANumberWithoutContact() throws Exception {
        ShowSMSDetailsActivity stranger = Robolectric.buildActivity(ShowSMSDetailsActivity.class,
                new Intent(root, ShowSMSDetailsActivity.class).putExtra("number", "1005")).setup().get();
        send(stranger, "Hi");
        waitForFrames(() -> lastRow(stranger).equals("Hi sms_failed"));
        openThread(0);
        stranger.findViewById(R.id.delete_sms_thread).performClick();
        try (Cursor left = CallLogManager.getInstance(root).getMessages("1005", 10)) {
            assertEquals(0, left.getCount());
        }
    }

    /** A message of the far end shows in its open thread. */
    @Test
    public void receiveInOpenThread() throws Exception {
        ShowSMSDetailsActivity thread = openThread(0);
        phone.message("1001", "Hello from 1002");
        waitForFrames(() -> lastRow(thread).equals("Hello from 1002 sms_successful") && phone.events().contains("message 200 OK"));
    }
}
