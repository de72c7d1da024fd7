/*
 * Checks the alerts the app raises after the dial pad starts, the back-button exit, the launcher's
 * permission request and splash, and that the first-launch settings are not covered by a startup
 * alert. Most tests save an account with one part blank or change one piece of system state, then
 * startAndWait starts the app and advances the main looper by ten seconds so the startup task has
 * run before the latest dialog is read. Each dialog button press is followed by an idle before the
 * started activity or stopped service is checked.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** The launcher's start, the dialogs of DialerStartupTask, 10 s after the dial pad starts, and the exit. */
@RunWith(RobolectricTestRunner.class)
public class StartupExitTest {

    private RootActivity root;

    /** Starts the app and lets the dial pad's startup task run; returns the dialog it showed. */
    private AlertDialog startAndWait() throws Exception {
        root = TestApp.start();
        // Advancing the looper's clock by ten seconds runs the startup task's delayed work before
        // the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void noNetwork() throws Exception {
        TestApp.saveAccount("1001", "secret", "7");
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app().getString(R.string.no_network_alert), message(startAndWait()));
    }

    @Test
    public void noCredentialsLeadsToSettings() throws Exception {
        // A blank password counts as missing credentials.
        TestApp.saveAccount("1001", "", "7");
        AlertDialog dialog = startAndWait();
        assertEquals(app().getString(R.string.empty_credential_alert), message(dialog));
        // The positive button leads to the settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noOperatorCode() throws Exception {
        TestApp.saveAccount("1001", "secret", "");
        // Without an operator code the dialog's title is the operator_code string; its message is
        // not checked.
        assertEquals(app().getString(R.string.operator_code), shadowOf(startAndWait()).getTitle().toString());
    }

    @Test
    public void backAsksThenExits() throws Exception {
        TestApp.saveAccount("1001", "secret", "7");
        // With a full account and a network, no dialog appears at startup.
        assertNull(startAndWait());
        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) root.getCurrentActivity();
        // onKeyDown returns true for back, so the key is consumed and the exit confirmation is
        // shown instead.
        assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.exit_confirmation), message(exit));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Confirming finishes the root and stops DialerService.
        assertTrue(root.isFinishing());
        assertEquals(DialerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }

    /** The launcher asks for the permissions and shows the splash for a moment; a festival splash is fetched. */
    @Test
    public void startAsksPermissionsAndShowsTheSplash() throws Exception {
        TestApp.saveAccount("1001", "secret", "7");
        // An image_url and a festival_splash_duration make the launcher fetch a festival splash,
        // counted below as one DownloadManager request.
        TestApp.prefs().edit().putString("image_url", "http://localhost/branding/").putLong("festival_splash_duration", 5).commit();
        root = TestApp.start();
        // Only these two are required among the permissions requested; the request may hold
        // others.
        assertTrue(Arrays.asList(shadowOf(root).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)));
        ImageView splash = root.findViewById(R.id.splash);
        // The splash starts out showing the background drawable.
        assertEquals(R.drawable.background, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(1, shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Two seconds of looper time are enough for the splash to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.getVisibility());
    }

    /** At first launch the startup check does not ask over the settings; their Cancel without an account asks. */
    @Test
    public void firstLaunchSettingsAreNotAskedOver() throws Exception {
        // No account is saved, so the start lands on the settings.
        SettingsActivity settings = (SettingsActivity) TestApp.start().getCurrentActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Cancel with no account saved raises the empty-credential alert that the startup check
        // held back.
        settings.onCancel(null);
        TestApp.idle();
        assertEquals(app().getString(R.string.empty_credential_alert), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
