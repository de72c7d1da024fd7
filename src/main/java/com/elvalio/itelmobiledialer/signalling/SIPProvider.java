package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SubscriptionUtil;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.IncomingCallMsgReceiver;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.io.ObjectInputStream;

import broadcast.LocalBroadcastHelper;
import database.CallLogManager;
import logging.AppLogger;

/**
 * The engine: the state of the account with the operator's switch and of the one call, and the
 * requests of the screens that DialerService hands over. Each request does its local part here;
 * the exchange with the switch is not part of this class yet.
 */
public class SIPProvider {

    private static SIPProvider instance;
    private static StunInfo stunInfo = new StunInfo();

    public static String balance = "";
    public static String currency = "";
    public static boolean registered;
    public static CallState callState = CallState.READY;
    public static boolean providerRunning;
    /** Set while registration waits, e.g. for the operator's info of a new operator code. */
    public static boolean registrationStopped;
    /** The operator signs users up through an SMS sent from the phone. */
    public static boolean U2;

    /** Base address of the operator's web pages; empty while unknown. */
    public String billingUrl = "";
    /** Number of the operator's support line; the call screen names it "Support". */
    public String SUPPORT_EXTENSION;

    private Context context;
    private AudioManager audioManager;
    private String callNumber;
    private boolean incoming;
    /** When the call was connected; 0 while it is not. */
    private long connectedAt;

    public static synchronized SIPProvider getInstance() {
        if (instance == null) {
            instance = new SIPProvider();
        }
        return instance;
    }

    /** The saved info of the current operator, or a blank one when there is none. */
    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    public void start(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        stunInfo = loadStunInfo();
        providerRunning = true;
        startRegistration();
    }

    public void stop() {
        providerRunning = false;
        registered = false;
    }

    public void restart() {
        stop();
        start(context);
    }

    /** Forgets the operator's info and the account's state, e.g. when the operator code changes. */
    public void reset() {
        stunInfo = new StunInfo();
        registered = false;
        balance = "";
        currency = "";
        billingUrl = "";
        SUPPORT_EXTENSION = null;
    }

    /**
     * Reads the file SettingsActivity reads: STUN_INFO_ + the saved op code, plus _ + the SIM's
     * subscription id when that is not 0. A missing or unreadable file gives a blank info.
     */
    private StunInfo loadStunInfo() {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        int subscriptionId = SubscriptionUtil.getSubscriptionId(DialerService.currentSim);
        String stunFile = "STUN_INFO_" + prefs.getString("op_code", "") + (subscriptionId == 0 ? "" : "_" + subscriptionId);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(stunFile))) {
            return (StunInfo) in.readObject();
        } catch (Exception e) {
            AppLogger.log("No operator info in " + stunFile);
            return new StunInfo();
        }
    }

    // Account

    public void startRegistration() {
        registrationStopped = false;
    }

    public void unregister() {
        registered = false;
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", false);
        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /** Registration waits until the operator's info has been fetched again. */
    public void pauseRegistrationAndSendStunRequest() {
        registrationStopped = true;
        registered = false;
    }

    /** requestType: signup, pinverification or voicecall; the switch answers sign-up. */
    public void sendRequest(String requestType) {
        AppLogger.log("Request " + requestType);
    }

    /** The switch answers with the rate of the number (rate_duration to the dial pad). */
    public void requestRate(String number) {
        AppLogger.log("Rate request " + number);
    }

    /** Each message is stored as pending (type 2) in the number's thread. */
    public void sendSms(String[] numbers, String text) {
        for (String number : numbers) {
            CallLogManager.getInstance(context).addMessage(number, text, 2);
        }
    }

    // Call

    /** Opens the call screen for an outgoing call, unless a call is already going on. */
    public void startCall(String number) {
        if (callState != CallState.READY) {
            return;
        }
        callState = CallState.CALLING;
        callNumber = number;
        incoming = false;
        connectedAt = 0;
        Intent intent = new Intent(context, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", "outgoing");
        intent.putExtra("number", number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A call offered by the switch: IncomingCallMsgReceiver shows IncomingCallDialogue. */
    public void incomingCall(String number) {
        callState = CallState.RINGING;
        callNumber = number;
        incoming = true;
        connectedAt = 0;
        Intent intent = new Intent(IncomingCallMsgReceiver.ACTION_INCOMING_CALL);
        intent.putExtra("phonenumber", number);
        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /** Answers a ringing call; the dialogue and the call screen may both ask, once counts. */
    public void acceptCall() {
        if (callState != CallState.RINGING) {
            return;
        }
        callState = CallState.CONNECTED;
        connectedAt = System.currentTimeMillis();
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra("display_status", context.getString(R.string.connected));
        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Ends the call and logs it: outgoing (type 0), incoming answered (1) or not answered (2),
     * with the connected time in milliseconds.
     */
    public void rejectCall() {
        if (callState == CallState.READY) {
            return;
        }
        int type = !incoming ? 0 : (connectedAt != 0 ? 1 : 2);
        long duration = connectedAt != 0 ? System.currentTimeMillis() - connectedAt : 0;
        CallLogManager.getInstance(context).addCall(callNumber, type, duration, 60);
        callState = CallState.READY;
        callNumber = null;
        connectedAt = 0;
    }

    public void sendDtmf(String digit) {
        AppLogger.log("DTMF " + digit);
    }

    public void setMute(boolean on) {
        audioManager.setMicrophoneMute(on);
    }

    public void setSpeaker(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void setBluetooth(boolean on) {
        audioManager.setBluetoothScoOn(on);
        if (on) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
    }

    /** Turns the far end's voice off or on. */
    public void setSound(boolean on) {
        audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, !on);
    }
}
