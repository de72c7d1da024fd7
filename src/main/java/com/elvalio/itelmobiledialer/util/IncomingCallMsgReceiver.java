package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;

import broadcast.LocalBroadcastHelper;

/**
 * Shows IncomingCallDialogue for each call the engine reports. getInstance registers the one
 * receiver on first use and returns it afterwards.
 */
public class IncomingCallMsgReceiver extends BroadcastReceiver {

    /** The engine's broadcast for a call offered by the switch, with the caller in "phonenumber". */
    public static final String ACTION_INCOMING_CALL = "com.elvalio.itelmobiledialer.incomingcall";

    private static IncomingCallMsgReceiver instance;

    /** Number of the last call offered. */
    private String phoneNumber;

    public static synchronized IncomingCallMsgReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new IncomingCallMsgReceiver();
            LocalBroadcastHelper.getInstance(context).registerReceiver(instance, new IntentFilter(ACTION_INCOMING_CALL));
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        phoneNumber = intent.getStringExtra("phonenumber");
        Intent dialogue = new Intent(context, IncomingCallDialogue.class);
        dialogue.putExtra("phonenumber", phoneNumber);
        dialogue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogue);
    }

    public void clearData() {
        phoneNumber = null;
    }
}
