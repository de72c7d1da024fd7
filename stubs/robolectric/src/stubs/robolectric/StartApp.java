/*
 * The start example: launches RootActivity, the app's launcher, under Robolectric (the host here)
 * with the host stand-ins of stubs/, and writes what the screen shows to target/start.png.
 * At first launch it enters the account (-Dusername, -Dpassword, -Dopcode) in the settings as a user does.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.robolectric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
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
        shadowOf(Looper.getMainLooper()).idle();

        View screen = root.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }
}
