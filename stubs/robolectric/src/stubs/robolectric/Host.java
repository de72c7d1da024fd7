/*
 * Host stand-in: does the part of the Android system that Robolectric leaves out around this app.
 * It installs the contacts provider stand-in and creates the services the app starts, since
 * Robolectric's startService only records the intent.
 */
package stubs.robolectric;

import android.app.Service;
import android.content.Intent;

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
