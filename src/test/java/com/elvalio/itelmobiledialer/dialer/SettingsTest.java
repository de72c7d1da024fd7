/*
 * Checks the settings screen the root shows when no account is saved, and what its controls write
 * to shared preferences. save fills the four account fields and the consent box, calls onOk and
 * idles; assertRefused then requires the given toast, no username or op_code key in the prefs, and
 * the settings still being the root's current activity. The language test confirms a restart
 * dialog, catches the exit its OK makes, checks the stored position and the scheduled alarm, and
 * starts the app again to read the French title.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The settings, the local part: first launch shows the settings; saving, radio choices, language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences prefs;
    private RootActivity root;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // The prefs are taken before starting with no account saved, so the root opens on the
        // settings screen.
        prefs = TestApp.prefs();
        root = TestApp.start();
        settings = (SettingsActivity) root.getCurrentActivity();
    }

    /** Fills the account as a user does and presses save. */
    private void save(String user, String pass, String opCode, boolean consent) {
        ((EditText) settings.findViewById(R.id.username)).setText(user);
        ((EditText) settings.findViewById(R.id.password)).setText(pass);
        ((EditText) settings.findViewById(R.id.operator_code)).setText(opCode);
        ((CheckBox) settings.findViewById(R.id.privacy_checkbox)).setChecked(consent);
        settings.onOk(null);
        // Idling lets the save finish, including any switch to the dial pad, before the checks
        // run.
        TestApp.idle();
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Neither key may exist, so a refused save writes no part of the account.
        assertFalse(prefs.contains("username") || prefs.contains("op_code"));
        assertSame(settings, root.getCurrentActivity());
    }

    @Test
    public void saveRefusesIncompleteAccount() {
        // Each refused case leaves out one thing: consent, then the password, then the operator
        // code.
        save("1001", "secret", "7", false);
        assertRefused("Please agree to terms and condition to save account information and continue");
        save("1001", "", "7", true);
        assertRefused(settings.getString(R.string.blank_user_pass_alert));
        save("1001", "secret", "", true);
        assertRefused(settings.getString(R.string.blank_operator_code_alert));
    }

    @Test
    public void goodSaveStoresAccountAndShowsDialPad() {
        ((EditText) settings.findViewById(R.id.pin)).setText("1234");
        save("1001", "secret", "7", true);
        assertEquals("1234", prefs.getString("PIN", null));
        assertEquals("1001", prefs.getString("username", null));
        assertEquals("secret", prefs.getString("password", null));
        // The user name is also stored as the phone number.
        assertEquals("1001", prefs.getString("phone", null));
        assertEquals("7", prefs.getString("op_code", null));
        // A good save clears the first_launch flag and the root switches to the dial pad.
        assertFalse(prefs.getBoolean("first_launch", true));
        assertTrue(root.getCurrentActivity() instanceof ITelMobileDialerGUI);
    }

    @Test
    public void radioChoicesStoreTheirPref() {
        // Each radio choice stores its own view id as the int value of its key, so these prefs
        // hold resource ids, not indexes.
        settings.findViewById(R.id.always_ask_yes).performClick();
        assertEquals(R.id.always_ask_yes, prefs.getInt("alwaysask", 0));
        // Choosing always-ask hides the wifionbar view.
        assertEquals(View.GONE, settings.findViewById(R.id.wifionbar).getVisibility());
        settings.findViewById(R.id.g_on_call_through).performClick();
        assertEquals(R.id.g_on_call_through, prefs.getInt("gon", 0));
        settings.findViewById(R.id.integrate_native_yes).performClick();
        assertEquals(R.id.integrate_native_yes, prefs.getInt("integratewithdialer", 0));
        settings.findViewById(R.id.auto_start_yes).performClick();
        assertEquals(R.id.auto_start_yes, prefs.getInt("autostart", 0));
    }

    @Test
    public void frenchAsksForRestartAndIsUsedAfterwards() throws Exception {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((Spinner) settings.findViewById(R.id.language_select)).setSelection(1);
        TestApp.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.restart_required_to_change_language),
                shadowOf(ask).getMessage().toString());

        // OK restarts the app through System.exit: a security manager keeps the test JVM alive.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exit is blocked while the manager is
            // installed.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here turns the app's System.exit into an exception the test catches.
                throw new SecurityException("exit");
            }
        });
        try {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.idle();
            // Reached only if OK returned without calling exit.
            fail("no restart");
        } catch (SecurityException expected) {
        } finally {
            // Cleared in finally so later tests run without the manager, whether or not the exit
            // came.
            System.setSecurityManager(null);
        }
        // The position is stored before the exit, so it outlasts it.
        assertEquals(1, prefs.getInt("language_iso_position", 0));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The restart is a scheduled alarm whose PendingIntent opens RootActivity.
        assertEquals(RootActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // No account was saved, so a second start opens the settings again, now with the title in
        // French.
        SettingsActivity again = (SettingsActivity) TestApp.start().getCurrentActivity();
        assertEquals("Paramètres", again.getSupportActionBar().getTitle().toString());
    }
}
