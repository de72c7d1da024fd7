/*
 * The start example: launches RootActivity, the app's launcher, under Robolectric (the host here)
 * with the host stand-ins of stubs/ and the operator stand-in (stubs/operator, with its example
 * data), and writes what the screen shows, once registered, to target/start.png.
 * At first launch it enters the account (-Dusername, -Dpassword, -Dopcode) in the settings as a user
 * does; -Dnumber=<number> types a number, so the screen shows its rate and talk time.
 * -Dcall=<number> then calls the far-end phone stand-in (stubs/phone) of that number, which it
 * starts with the password secret of the example data's account 1002: the call screen, connected
 * for 5 seconds with a 5 sent as DTMF, goes to target/call.png, and end call ends it.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.robolectric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.operator.OperatorStandIn;
import stubs.phone.PhoneStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The operator's servers, on the port of the app's setting operator_server_url.
        String server = RuntimeEnvironment.getApplication().getString(R.string.operator_server_url);
        OperatorStandIn operator = new OperatorStandIn(Uri.parse(server).getPort(), 0);
        operator.load(new String(Files.readAllBytes(Paths.get("stubs/operator/example-data.txt")), StandardCharsets.UTF_8));
        Host.install();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Host.allowRequestedPermissions(root);
        Host.runStartedServices();
        // At first launch the app shows its settings: the user enters the account and saves it.
        Activity settings = root.getCurrentActivity();
        if (settings instanceof SettingsActivity) {
            ((EditText) settings.findViewById(R.id.username)).setText(System.getProperty("username", "1001"));
            ((EditText) settings.findViewById(R.id.password)).setText(System.getProperty("password", "secret"));
            ((EditText) settings.findViewById(R.id.operator_code)).setText(System.getProperty("opcode", "7"));
            ((CheckBox) settings.findViewById(R.id.privacy_checkbox)).setChecked(true);
            ((SettingsActivity) settings).onOk(null);
        }
        TextView balance = root.findViewById(R.id.balance);
        waitFor(balance);
        String number = System.getProperty("number");
        if (number != null) {
            ITelMobileDialerGUI dialpad = (ITelMobileDialerGUI) root.getCurrentActivity();
            dialpad.numberView.setText(number);
            waitFor(dialpad.findViewById(R.id.rate));
        }

        // The splash covers the screen for its moment at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        draw(root, "target/start.png");
        String call = System.getProperty("call");
        if (call != null) {
            PhoneStandIn phone = new PhoneStandIn("localhost", operator.sipPort(), System.getProperty("opcode", "7"), call, "secret");
            ITelMobileDialerGUI dialpad = (ITelMobileDialerGUI) root.getCurrentActivity();
            dialpad.numberView.setText(call);
            for (int i = 0; i < 500 && !operator.isRegistered(System.getProperty("opcode", "7"), call); i++) {
                Thread.sleep(20);
            }
            dialpad.findViewById(R.id.call).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class, intent).setup().get();
            TextView status = screen.findViewById(R.id.statustview);
            for (int i = 0; i < 500 && !status.getText().toString().equals(screen.getString(R.string.connected)); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            screen.findViewById(R.id.cp_five).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            draw(screen, "target/call.png");
            screen.findViewById(R.id.endcall_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            phone.stop();
        }
        SIPProvider.getInstance().stop();
        operator.stop();
    }

    private static void draw(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }

    /** Runs the main looper until the view shows a text (the engine answers from its own threads), 10 s at most. */
    private static void waitFor(TextView view) throws InterruptedException {
        for (int i = 0; i < 500 && view.length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
