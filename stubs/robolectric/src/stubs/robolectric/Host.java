/*
 * Host stand-in: does the part of the Android system that Robolectric leaves out around this app.
 * It installs the contacts provider stand-in, creates the services the app starts, since
 * Robolectric's startService only records the intent, and answers the system's permission dialog
 * with the user's "Allow".
 */
package stubs.robolectric;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

public final class Host {

    private Host() {
    }

    public static void install() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
    }

    /** The user allows what the activity asked for in the system's permission dialog, which closes. */
    public static void allowRequestedPermissions(Activity activity) {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent dialog = app.peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            app.getNextStartedActivity();
            app.grantPermissions(Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }
    }

    /** Creates and starts every service the app asked for since the last call. */
    public static void runStartedServices() throws ClassNotFoundException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
