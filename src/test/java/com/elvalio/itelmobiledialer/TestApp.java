package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.itelmobiledialer.util.IncomingCallMsgReceiver;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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

    /** As a contacts app adds one: a raw contact, then its name and phone data rows, and a 40 x 40 photo if asked. */
    public static void addContact(String name, String number, int starred, boolean photo) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.STARRED, starred);
        long id = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        values.remove(StructuredName.DISPLAY_NAME);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        resolver.insert(Data.CONTENT_URI, values);
        if (photo) {
            values.remove(Phone.NUMBER);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
            values.put(Photo.PHOTO, png.toByteArray());
            resolver.insert(Data.CONTENT_URI, values);
        }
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

    /** Runs the main looper, its clock standing, until the answers of the stand-ins and the app's threads meet the condition. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, TestApp::idle);
    }

    /**
     * The same with the main looper's clock moving a 20 ms frame at a time: 10 s at most, less than
     * the sign-up screen's timers take to give up (the SMS wait 30 s, the PIN check 20 s).
     */
    public static void waitForFrames(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)));
    }

    private static void waitFor(BooleanSupplier condition, Runnable step) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            step.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the loaders' background threads finish and their results reach the screen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
