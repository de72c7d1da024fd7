/*
 * Walks sign-up from the dial pad through the operator: the more page starts SignupActivity, which
 * refuses a too-short number, asks for a PIN that the test reads from the operator, refuses a
 * wrong PIN and then activates the new number. After activation the saved username becomes the new
 * number, the old account is unregistered and the dial pad shows the new account's balance. The
 * test closes by destroying a second sign-up screen while its check runs and confirming that no
 * further toast replaces the success message.
 */
package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.TestApp.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.operator.OperatorStandIn;

/** Sign-up from the dial pad's "more" page through the engine and the operator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    /**
     * The default country code 880 followed by the typed 1712345678.
     */
    private static final String NUMBER = "8801712345678";
    private OperatorStandIn operator;

    @After
    public void tearDown() throws Exception {
        SIPProvider.getInstance().stop();
        operator.stop();
    }

    /**
     * Activation reads the PIN field and is triggered by the signup2 button.
     */
    private static void activate(SignupActivity signup, String pin) {
        ((EditText) signup.findViewById(R.id.passfield)).setText(pin);
        signup.findViewById(R.id.signup2).performClick();
    }

    @Test
    public void numberCheckPinAndActivationRegistersTheNewAccount() throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.operator_server_url);
        operator = new OperatorStandIn(Uri.parse(server).getPort(), 0);
        operator.load("operator 7\nname=Example Telecom\naccount 7 1001 secret 12.50 USD\n");
        SIPProvider.getInstance().reset();
        TestApp.saveAccount("1001", "secret", "7");
        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) TestApp.start().getCurrentActivity();
        // Sign-up is only started once the existing account is registered, so the later switch
        // away from 1001 can be seen.
        waitForFrames(() -> operator.isRegistered("7", "1001"));
        // Robolectric only records started activities, so each next screen is built from the
        // recorded intent.
        pad.onMoreClick(null);
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MorePageActivity.class, more).setup().get().onSignUp(null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        EditText numberField = signup.findViewById(R.id.numberfield);

        // "12" is too short, so the number is refused with an alert before any request is sent.
        numberField.setText("12");
        signup.findViewById(R.id.signup).performClick();
        assertEquals(signup.getString(R.string.entered_number_not_valid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clears the recorded alert so the next getLatestAlertDialog returns the new one.
        ShadowAlertDialog.reset();

        // The default country is Bangladesh (+880); OK on "the PIN comes by SMS".
        numberField.setText("1712345678");
        signup.findViewById(R.id.signup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFrames(() -> signup.findViewById(R.id.passfield).getVisibility() == View.VISIBLE);
        // The PIN the operator issued for this number on operator 7.
        String pin = operator.pinFor("7", NUMBER);

        // A wrong PIN while the SMS wait runs is refused; the PIN typed next outlasts the wait.
        activate(signup, "9" + pin);
        // A wrong PIN, here "9" before the real one, is refused with the invalid_password toast.
        waitForFrames(() -> signup.getString(R.string.invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        // A refused PIN leaves the saved password unchanged.
        assertEquals("secret", TestApp.prefs().getString("password", ""));
        EditText pinField = signup.findViewById(R.id.passfield);
        pinField.setText(pin);
        // Advances the main looper 30 seconds past the SMS wait; the PIN already typed must
        // survive its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(pin, pinField.getText().toString());

        activate(signup, pin);
        // Activation finishes the screen and registers the new number.
        waitForFrames(() -> signup.isFinishing() && operator.isRegistered("7", NUMBER));
        assertEquals(NUMBER, TestApp.prefs().getString("username", ""));
        assertFalse(operator.isRegistered("7", "1001"));
        // The new account starts at 0.00 USD, shown once the dial pad has registered again.
        waitForFrames(() -> ((TextView) pad.findViewById(R.id.info)).getText().toString().equals("Balance: 0.00 USD"));
        assertEquals("Registered", ((TextView) pad.findViewById(R.id.status)).getText().toString());

        // The verification stops once signed up, and with a screen gone while it checks: no error follows.
        ActivityController<SignupActivity> gone = Robolectric.buildActivity(SignupActivity.class, intent).setup();
        activate(gone.get(), pin);
        TestApp.idle();
        gone.destroy();
        // 15 rounds of 20 ms real sleep and 2 s of looper time let the check finish on its own
        // threads.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The success toast is still the latest, so the destroyed screen raised nothing after it.
        assertEquals(signup.getString(R.string.signup_success), ShadowToast.getTextOfLatestToast());
    }
}
