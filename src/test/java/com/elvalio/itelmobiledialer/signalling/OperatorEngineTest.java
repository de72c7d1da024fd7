/*
 * Runs registration, balance, rate and talk time, settings changes and password change end to end
 * against OperatorStandIn. setUp starts it on the port of the operator_server_url resource, loads
 * two operators, two accounts and one rate, and resets the SIPProvider singleton. Each test then
 * saves an account, starts RootActivity and polls the dial pad's text views with TestApp.waitFor,
 * because answers from the operator arrive asynchronously. tearDown stops SIPProvider and then the
 * operator, so each test starts with a new server and a reset engine.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import broadcast.LocalBroadcastHelper;
import stubs.operator.OperatorStandIn;

/** Start and register, rate and talk time, settings and password change through DialerService and SIPProvider against the operator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OperatorEngineTest {

    private OperatorStandIn operator;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.operator_server_url);
        // The port comes from the app's own server URL, so the app's requests reach this instance.
        operator = new OperatorStandIn(Uri.parse(server).getPort(), 0);
        // One fact per line: operator blocks with key=value settings, "account <op> <user>
        // <password> <balance> <currency>" and "rate <prefix> <price>".
        operator.load("operator 7\nname=Example Telecom\nwebsite=www.example-telecom.example\nwebsite=shop.example-telecom.example\nimage_url=localhost/branding/\nsplash_duration=5\n"
                + "operator 8\nname=Second Telecom\n"
                + "account 7 1001 secret 12.50 USD\naccount 8 2001 other 3.00 EUR\nrate 44 0.05\n");
        // SIPProvider is a singleton that outlives a test, so its state is reset before each one.
        SIPProvider.getInstance().reset();
    }

    @After
    public void tearDown() throws Exception {
        SIPProvider.getInstance().stop();
        operator.stop();
    }

    /**
     * The account must be saved before TestApp.start so RootActivity begins with it; the returned
     * activity is the dial pad of the current tab.
     */
    private Activity startRegistered(String password) throws Exception {
        TestApp.saveAccount("1001", password, "7");
        root = TestApp.start();
        return root.getCurrentActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The operator's info is fetched and saved, the account registers, exit unregisters. */
    @Test
    public void startRegistersAndShowsOperatorAndBalance() throws Exception {
        Activity dialpad = startRegistered("secret");
        waitFor(() -> text(dialpad, R.id.info).equals("Balance: 12.50 USD"));
        assertEquals("Example Telecom", text(dialpad, R.id.operator));
        assertEquals("Registered", text(dialpad, R.id.status));
        assertEquals("www.example-telecom.example", text(dialpad, R.id.website));
        assertEquals("Balance: 12.50 USD", text(root, R.id.balance));
        // The operator's info is saved in a file named after the op code, here STUN_INFO_7.
        assertTrue(new File(root.getFilesDir(), "STUN_INFO_7").exists());
        assertTrue(operator.isRegistered("7", "1001"));
        // The operator's branding settings reach BrandingImageManager for the next start's splash.
        assertEquals(5, TestApp.prefs().getLong("festival_splash_duration", 0));
        assertEquals("localhost/branding/", TestApp.prefs().getString("image_url", ""));
        // The two websites take turns until the dial pad is destroyed.
        Runnable rotator = ReflectionHelpers.getField(dialpad, "websiteRotator");
        Handler handler = ((ITelMobileDialerGUI) dialpad).uiHandler;
        assertTrue(handler.hasCallbacks(rotator));
        // Destroying the embedded activities must remove the pending rotator callback, so the
        // handler holds no runnable of a gone screen.
        root.getLocalActivityManager().dispatchDestroy(false);
        assertFalse(handler.hasCallbacks(rotator));

        root.exit();
        waitFor(() -> !operator.isRegistered("7", "1001"));
    }

    /** A wrong password stays unregistered; the changed password registers. */
    @Test
    public void wrongPasswordThenPasswordChangeRegisters() throws Exception {
        // "old" differs from the account's password "secret", so registration fails.
        Activity dialpad = startRegistered("old");
        waitFor(() -> text(dialpad, R.id.status).equals(dialpad.getString(R.string.registration_failed)));
        assertFalse(SIPProvider.registered);

        // The old password typed must match the saved one, "old"; the new one, "secret", is the
        // account's real password.
        PasswordChangeDialogue dialogue = Robolectric.buildActivity(PasswordChangeDialogue.class).setup().get();
        ((EditText) dialogue.findViewById(R.id.old_password)).setText("old");
        ((EditText) dialogue.findViewById(R.id.new_password)).setText("secret");
        dialogue.onChangePassword(null);
        waitFor(() -> text(dialpad, R.id.status).equals("Registered"));
        assertTrue(operator.isRegistered("7", "1001"));
    }

    /** A typed number shows its rate and the talk time of the balance; no rate clears them. */
    @Test
    public void typedNumberShowsRateAndTalkTime() throws Exception {
        ITelMobileDialerGUI dialpad = (ITelMobileDialerGUI) startRegistered("secret");
        // Talk time is derived from the balance, so the balance must be known before a number is
        // typed.
        waitFor(() -> SIPProvider.balance.equals("12.50"));
        // "+442071" matches the rate of prefix 44, 0.05 per minute.
        dialpad.numberView.setText("+442071");
        waitFor(() -> text(dialpad, R.id.rate).equals("Rate: 0.05"));
        // Worked out as balance over rate: 12.50 / 0.05 = 250 minutes, shown as 250:00.
        assertEquals("Talk time: 250:00 min", text(dialpad, R.id.duration));

        // No rate starts with 99, so both the rate and the talk time are cleared.
        dialpad.numberView.setText("99");
        waitFor(() -> text(dialpad, R.id.rate).isEmpty() && text(dialpad, R.id.duration).isEmpty());
    }

    /**
     * Fills the settings screen as a user would; the privacy box is ticked before onOk.
     */
    private void save(String username, String password, String opCode) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.username)).setText(username);
        ((EditText) settings.findViewById(R.id.password)).setText(password);
        ((EditText) settings.findViewById(R.id.operator_code)).setText(opCode);
        ((CheckBox) settings.findViewById(R.id.privacy_checkbox)).setChecked(true);
        settings.onOk(null);
    }

    /** The same op code registers again, a new one fetches its operator, clear data fetches again. */
    @Test
    public void settingsRegisterAgainOrFetchTheNewOperator() throws Exception {
        Activity dialpad = startRegistered("secret");
        waitFor(() -> text(dialpad, R.id.info).equals("Balance: 12.50 USD"));
        // A new operator's save asks the unregister and then wipes the operator's info: the switch
        // removes the registration on that unregister, its connection still open.
        LocalBroadcastHelper.getInstance(root).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("send_unregister", ""));
        SIPProvider.getInstance().reset();
        waitFor(() -> !operator.isRegistered("7", "1001"));

        // Only the balance of account 1001 changes, so the next balance shown proves it was
        // fetched again.
        operator.load("account 7 1001 secret 20.00 USD");
        // Saving the same op code only registers again and fetches the new balance, 20.00.
        save("1001", "secret", "7");
        waitFor(() -> text(dialpad, R.id.info).equals("Balance: 20.00 USD"));

        // A new op code fetches operator 8's info: its name, a STUN_INFO_8 file in place of
        // STUN_INFO_7, and registration of account 2001.
        save("2001", "other", "8");
        waitFor(() -> text(dialpad, R.id.info).equals("Balance: 3.00 EUR"));
        assertEquals("Second Telecom", text(dialpad, R.id.operator));
        assertEquals("Registered", text(dialpad, R.id.status));
        File stunInfo = new File(root.getFilesDir(), "STUN_INFO_8");
        assertTrue(stunInfo.exists());
        assertFalse(new File(root.getFilesDir(), "STUN_INFO_7").exists());
        assertTrue(operator.isRegistered("8", "2001"));

        // Clear data deletes the saved info at once, as the next assertion checks synchronously;
        // the engine then fetches it again and registers.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().onClearData(null);
        assertFalse(stunInfo.exists());
        waitFor(() -> stunInfo.exists() && SIPProvider.registered);
    }
}
