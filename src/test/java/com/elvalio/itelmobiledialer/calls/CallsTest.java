/*
 * Before each test, an operator server listens on the port from the app's operator URL, loaded
 * with operator 7 and accounts 1001 and 1002. A far-end phone registers as 1002, the app starts
 * signed in as 1001, and a local receiver records each display_status the dialer broadcasts. Tests
 * then dial, answer or intercept calls through the app's screens and check the screens, the
 * recorded statuses, the phone's events and the rows of the call log. Robolectric only records
 * started activities, so open() builds each one from its intent.
 */
package com.elvalio.itelmobiledialer.calls;

import static com.elvalio.itelmobiledialer.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import broadcast.LocalBroadcastHelper;
import callinfo.SignalQuality;
import database.CallLogManager;
import stubs.operator.OperatorStandIn;
import stubs.phone.PhoneStandIn;

/** Calls of the app (account 1001) through the operator stand-in's switch with the far-end phone 1002. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private ShadowApplication app;
    /**
     * A new list for each test, since JUnit makes a new instance per test; statuses are kept in
     * the order they arrived.
     */
    private final List<String> statuses = new ArrayList<>();
    private OperatorStandIn operator;
    private PhoneStandIn phone;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        app = shadowOf(RuntimeEnvironment.getApplication());
        // The port is read from the app's own server URL so that the app's requests reach this
        // server.
        operator = new OperatorStandIn(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.operator_server_url)).getPort(), 0);
        // callthrough and default_access drive the call-through dialing checked in
        // callThroughAndRouting, where the access number 5550100 comes first in each dialed
        // string.
        operator.load("operator 7\nname=Example Telecom\ncallthrough=true\ndefault_access=5550100\ndid_authentication=1\n"
                + "account 7 1001 secret 12.50 USD\naccount 7 1002 secret 5.00 USD\n");
        phone = new PhoneStandIn("localhost", operator.sipPort(), "7", "1002", "secret");
        phone.ringMillis = 100;
        // SIPProvider is a singleton whose static state outlives a test in the same JVM, so it is
        // reset and its state set back to READY before the app starts.
        SIPProvider.getInstance().reset();
        SIPProvider.callState = CallState.READY;
        TestApp.saveAccount("1001", "secret", "7");
        root = TestApp.start();
        // Registered after start, so only this test's statuses are collected.
        LocalBroadcastHelper.getInstance(root).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("display_status")) {
                    statuses.add(intent.getStringExtra("display_status"));
                }
            }
        }, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        // Calls between 1001 and 1002 can only be routed once both sides have registered with the
        // switch.
        waitFor(() -> SIPProvider.registered && operator.isRegistered("7", "1002"));
    }

    @After
    public void tearDown() throws Exception {
        SIPProvider.getInstance().stop();
        phone.stop();
        operator.stop();
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due, such as the call
        // timer's ticks or a screen's delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends Activity> T open(Class<T> type) throws InterruptedException {
        // Activities may be started from the app's signalling threads, so this polls until one is
        // recorded. Robolectric does not create it, so it is built from the recorded intent after
        // its class is checked.
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.idle();
        return activity;
    }

    private void dial(String number) {
        // The tab host's current activity must be the dial pad here.
        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) root.getCurrentActivity();
        pad.numberView.setText(number);
        pad.findViewById(R.id.call).performClick();
        TestApp.idle();
    }

    /** Clicks a button of a dialogue's row: 0 no / reject, 1 yes / answer. */
    private static void click(Activity dialogue, int button) {
        ((ViewGroup) ((ViewGroup) dialogue.findViewById(R.id.msg).getParent()).getChildAt(1)).getChildAt(button).performClick();
        TestApp.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Type, number and duration of each logged call, newest first. */
    private String log() {
        StringBuilder rows = new StringBuilder();
        // Columns 2, 1 and 4 of at most 10 rows give type:number:duration, as in "0:1002:3041";
        // try-with-resources closes the cursor.
        try (Cursor calls = CallLogManager.getInstance(root).getCalls(null, null, 10)) {
            while (calls.moveToNext()) {
                rows.append(calls.getString(2)).append(':').append(calls.getString(1)).append(':').append(calls.getString(4)).append(' ');
            }
        }
        return rows.toString().trim();
    }

    /** The width of the picture of the view, 0 while it is the person picture. */
    private static int photoWidth(Activity activity, int id) {
        Drawable picture = ((ImageView) activity.findViewById(id)).getDrawable();
        // A picture still inflated from R.drawable.person counts as 0, so the sum over both views
        // is 0 only when neither shows a contact photo.
        return shadowOf(picture).getCreatedFromResId() == R.drawable.person ? 0 : picture.getIntrinsicWidth();
    }

    /** Calling, ringing, connected with a timer, end call, the log's row; an unknown number ends. */
    @Test
    public void placeCall() throws Exception {
        // A contact for 1002 with a 40 x 40 photo, so the call screen shows a picture 40 px wide.
        TestApp.addContact("Far End", "1002", 0, true);
        dial("1002");
        CallFrameGUIActivity screen = open(CallFrameGUIActivity.class);
        // The contact's photo, on the call screen and in its keypad.
        assertEquals(40, photoWidth(screen, R.id.contact_image));
        waitFor(() -> photoWidth(screen, R.id.ivCalleePictureInDTMF) == 40);
        waitFor(() -> phone.events().contains("connected") && text(screen, R.id.statustview).equals("Connected"));
        // An exact list: each status once, in this order.
        assertEquals(Arrays.asList("Calling…", "Ringing…", "Connected"), statuses);
        // 3000 ms of looper time makes the timer read 00:03.
        advance(3000);
        assertEquals("00:03", text(screen, R.id.timertview));
        screen.findViewById(R.id.endcall_button).performClick();
        TestApp.idle();
        waitFor(() -> phone.events().contains("the far end hung up"));
        // The screen finishes on a short delay after the call ends, so 200 ms of looper time runs
        // before the check.
        advance(200);
        assertTrue(screen.isFinishing());

        statuses.clear();
        // 1999 has no account, so the call ends without connecting and the state returns to READY.
        dial("1999");
        CallFrameGUIActivity unknown = open(CallFrameGUIActivity.class);
        waitFor(() -> statuses.contains("Call ended"));
        assertEquals(0, photoWidth(unknown, R.id.contact_image) + photoWidth(unknown, R.id.ivCalleePictureInDTMF));
        assertEquals(CallState.READY, SIPProvider.callState);
        // Newest first: 1999 outgoing with 0 ms, then 1002 outgoing with at least the 3000 ms
        // advanced, so a four-digit duration starting with 3.
        assertTrue(log(), log().matches("0:1999:0 0:1002:3\\d{3}"));
    }

    /** Call-through and routing: "always ask" offers call-through and VoIP; mobile data set to call-through dials the access number. */
    @Test
    public void callThroughAndRouting() throws Exception {
        // With "always ask" on, dialing shows a dialog whose negative button is call-through and
        // positive button is VoIP. Call-through dials the access number, the PIN and the number,
        // with commas between them and a final '#'.
        TestApp.prefs().edit().putInt("alwaysask", R.id.always_ask_yes).putString("PIN", "1234").commit();
        dial("1002");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        Intent call = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("5550100,1234,1002#", call.getData().getSchemeSpecificPart());

        // With "always ask" off and mobile data set to call-through, the number is dialed
        // directly, with no dialog.
        TestApp.prefs().edit().putInt("alwaysask", R.id.always_ask_no).putInt("gon", R.id.g_on_call_through).commit();
        dial("1003");
        assertEquals("5550100,1234,1003#", app.getNextStartedActivity().getData().getSchemeSpecificPart());
        // Both call-through calls are logged as type 3 with 0 duration, newest first.
        assertEquals("3:1003:0 3:1002:0", log());

        TestApp.prefs().edit().putInt("alwaysask", R.id.always_ask_yes).commit();
        dial("1002");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        open(CallFrameGUIActivity.class);
        waitFor(() -> phone.events().contains("connected"));
    }

    /** The far end's call: accept connects and its hang-up closes the screen; reject; hang-up while ringing is missed. */
    @Test
    public void takeCall() throws Exception {
        phone.call("1001");
        IncomingCallDialogue dialogue = open(IncomingCallDialogue.class);
        // The dialog shows the caller's account number after the localized prefix.
        assertEquals(dialogue.getString(R.string.incoming_call_from) + " 1002", text(dialogue, R.id.msg));
        click(dialogue, 1);
        CallFrameGUIActivity screen = open(CallFrameGUIActivity.class);
        waitFor(() -> phone.events().contains("connected") && text(screen, R.id.statustview).equals("Connected"));
        phone.hangUp();
        waitFor(() -> statuses.contains("Call ended"));
        advance(200);
        assertTrue(screen.isFinishing());

        phone.call("1001");
        // Button 0 rejects, and the far end sees the 603 Decline answer.
        click(open(IncomingCallDialogue.class), 0);
        waitFor(() -> phone.events().contains("refused: 603 Decline"));

        phone.call("1001");
        IncomingCallDialogue missed = open(IncomingCallDialogue.class);
        // The far end hangs up while the dialog is still ringing, which closes it.
        phone.hangUp();
        waitFor(missed::isFinishing);
        // Newest first: the missed and the rejected calls are both logged as type 2 with duration
        // 0, and the answered call as type 1.
        assertTrue(log(), log().matches("2:1002:0 2:1002:0 1:1002:\\d+"));
    }

    /** In-call controls: DTMF reaches the far end, mute, speaker and gain act on the device, the call's packets rate the link. */
    @Test
    public void inCallControls() throws Exception {
        dial("1002");
        CallFrameGUIActivity screen = open(CallFrameGUIActivity.class);
        waitFor(() -> text(screen, R.id.statustview).equals("Connected"));
        // The keypad is a table: row 1, column 1 is the 5 key, and row 3, column 2 is the # key.
        ViewGroup keys = screen.findViewById(R.id.tableLayout);
        ((ViewGroup) keys.getChildAt(1)).getChildAt(1).performClick();
        ((ViewGroup) keys.getChildAt(3)).getChildAt(2).performClick();
        TestApp.idle();
        // DTMF digits reach the far end through the switch, so the phone's events are polled.
        waitFor(() -> phone.events().containsAll(Arrays.asList("dtmf 5", "dtmf #")));

        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.mute_button).performClick();
        screen.findViewById(R.id.speaker_button).performClick();
        TestApp.idle();
        // Mute and speaker are read back from the device's AudioManager, not from the buttons.
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
        // A headset connecting keeps the call's audio in communication mode.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        TestApp.idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        ((SeekBar) screen.findViewById(R.id.in_control)).setProgress(3);
        ((SeekBar) screen.findViewById(R.id.out_control)).setProgress(0);
        TestApp.idle();
        // The gains set by the two seek bars are read by reflection from the audio object inside
        // SIPProvider's media field.
        Object device = ReflectionHelpers.getField(ReflectionHelpers.getField(SIPProvider.getInstance(), "media"), "audio");
        assertEquals(3, (int) ReflectionHelpers.getField(device, "inGain"));
        assertEquals(0, (int) ReflectionHelpers.getField(device, "outGain"));

        // At least one packet must have arrived before the link can be rated; then 6 s of looper
        // time lets the rating show on screen, here as good.
        waitFor(() -> SignalQuality.getReceivedPacketCount() > 0);
        advance(6000);
        assertEquals(screen.getString(R.string.quality_good), text(screen, R.id.link_quality));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.link_quality).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.link_quality_image).getVisibility());
    }

    private void nativeCall(String number) {
        // The number travels as the ordered broadcast's initial result data, the way the system
        // sends it with NEW_OUTGOING_CALL.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL),
                null, null, null, Activity.RESULT_OK, number, null);
        TestApp.idle();
    }

    /** The system's boot broadcast to the receivers the manifest declares (Robolectric delivers only to registered ones). */
    private static void boot() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Each receiver the manifest registers for BOOT_COMPLETED is created from its class name
        // and called directly.
        for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(boot, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), boot);
        }
    }

    /** Native call interception and auto start: a native call asks OutgoingCallDialogue; yes calls through the app, no lets it go. */
    @Test
    public void nativeCallsAndAutoStart() throws Exception {
        // With the dialer integration set to yes and interception on, a native call is offered to
        // the app.
        TestApp.prefs().edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
        DialerService.interceptCall = true;
        nativeCall("1002");
        click(open(OutgoingCallDialogue.class), 1);
        assertEquals("1002", open(CallFrameGUIActivity.class).getIntent().getStringExtra("number"));
        // Answering yes also brings RootActivity to the front after the call screen.
        assertEquals(RootActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        nativeCall("+44 20 7946 0321");
        click(open(OutgoingCallDialogue.class), 0);
        // Answering no dials the number natively and turns interception off, so the next native
        // call passes with no dialog, after which interception is on again.
        assertEquals("+44 20 7946 0321", app.getNextStartedActivity().getData().getSchemeSpecificPart());
        assertFalse(DialerService.interceptCall);
        nativeCall("5550102");
        assertNull(app.peekNextStartedActivity());
        assertTrue(DialerService.interceptCall);

        boot();
        // Without the auto-start setting, boot starts no service.
        assertNull(app.getNextStartedService());
        TestApp.prefs().edit().putInt("autostart", R.id.auto_start_yes).commit();
        boot();
        // With auto start on, boot starts DialerService.
        assertEquals(DialerService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }
}
