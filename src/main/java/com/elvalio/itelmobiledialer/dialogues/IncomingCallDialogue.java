/*
 * Shows an incoming-call prompt that can appear over the lock screen, and turns the user's answer
 * into broadcasts on the dialer GUI action through LocalBroadcastHelper. onCreate reads the caller
 * number from the "phonenumber" extra, resolves a contact name, sets window flags and registers
 * stopReceiver, and onDestroy unregisters it. Accepting opens CallFrameGUIActivity and then
 * broadcasts "acceptcall". Rejecting, pressing Back or leaving the screen without accepting
 * broadcasts "rejectcall". The accepted flag is the only state that onYes and onUserLeaveHint
 * share.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import broadcast.LocalBroadcastHelper;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.live_call_76786.R;

public class IncomingCallDialogue extends BaseActivity {


    private String phoneNumber;

    /**
     * Finishes the dialogue when a broadcast on the dialer action carries a "stop_dialogue" extra.
     * Only the key's presence is checked and its value is ignored, so broadcasts with no extras
     * never close it.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context ctx, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("stop_dialogue")) {

                finish();
            }
        }
    };
    /**
     * Set only by onYes, so onUserLeaveHint does not also send a reject after the call was
     * accepted.
     */
    private boolean accepted = false;

    /**
     * Sends the caller number as the "rejectcall" extra and closes. view may be null, because the
     * Back key and leave-hint paths pass null.
     */
    public void onNo(View view) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("rejectcall", phoneNumber);
        LocalBroadcastHelper.getInstance(this).sendBroadcast(intent);
        finish();
    }

    public void onYes(View view) {
        // Opens the call screen with the number, marked "incoming" and fromDialogue, before the
        // accept broadcast goes out.
        Intent intent = new Intent(this, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", "incoming");
        intent.putExtra("number", phoneNumber);
        intent.putExtra("fromDialogue", true);
        startActivity(intent);

        Intent acceptIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        acceptIntent.putExtra("acceptcall", phoneNumber);
        LocalBroadcastHelper.getInstance(this).sendBroadcast(acceptIntent);
        // Set before finish so that a leave hint arriving while the dialogue closes does not
        // reject the call that was just accepted.
        accepted = true;
        finish();

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or Android throws.
        // setFeatureDrawable below fills the left icon slot it reserves.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogue_incoming);
        setTitle(R.string.app_name);
        TextView msg = (TextView) findViewById(R.id.msg);

        phoneNumber = getIntent().getStringExtra("phonenumber");
        String name = ContactHelper.getContactName(this, phoneNumber);
        // Falls back to the raw number, so the message is the incoming_call_from text, a space,
        // and then either the contact name or the number.
        if (name == null) {
            name = phoneNumber;
        }

        String message = getString(R.string.incoming_call_from) + " " + name;
        msg.setText(message);
        Drawable iconDrawable = BrandingImageManager.getInstance(this).getDefaultIcon();
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, iconDrawable);

        IntentFilter stopFilter = new IntentFilter(
                "com.elvalio.dialer.broadcastfromdialer");
        // Stays registered from here until onDestroy, so the dialogue can be closed remotely even
        // while it is paused.
        LocalBroadcastHelper.getInstance(this).registerReceiver(stopReceiver, stopFilter);
        // Together these flags let the prompt appear over the lock screen, wake the display and
        // keep it on while the dialogue is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected final void onDestroy() {

        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(stopReceiver);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        km.newKeyguardLock("MyApp").reenableKeyguard();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as rejecting the call and is consumed. Every other key returns false without
        // calling the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onNo(null);
                return true;
            default:

        }
        return false;
    }

    @Override
    protected final void onPause() {

        super.onPause();
    }

    @Override
    protected final void onResume() {

        super.onResume();
    }

    /**
     * Leaving the prompt by user choice, such as pressing Home, rejects the call unless it was
     * already accepted.
     */
    @Override
    protected final void onUserLeaveHint() {

        super.onUserLeaveHint();
        if (!accepted) {
            onNo(null);
        }
    }
}
