package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.itelmobiledialer.util.IncomingCallMsgReceiver;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import broadcast.LocalBroadcastHelper;
import database.CallLogManager;

import stubs.robolectric.Host;

/** Starts the app the way its launcher does, on the host stand-ins of stubs/. */
public final class TestApp {

    private TestApp() {
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /** The account as the settings screen saves it, so the app starts on its dial pad. */
    public static void saveAccount(String username, String password, String opCode) {
        prefs().edit().putString("username", username).putString("password", password)
                .putString("op_code", opCode).putBoolean("first_launch", false).commit();
    }

    /**
     * A new process for the app: Robolectric gives each test a new Application, so the app's
     * singletons made for an earlier one are dropped.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(IncomingCallMsgReceiver.class, "instance", null);
        ReflectionHelpers.setStaticField(CallLogManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BrandingImageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TelephonyInfo.class, "instance", null);
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    public static RootActivity start() throws Exception {
        newProcess();
        Host.install();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Host.allowRequestedPermissions(root);
        Host.runStartedServices();
        idle();
        return root;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
