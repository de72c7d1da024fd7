package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IncomingCallMsgReceiver;
import com.elvalio.mobiledialer.live_call_76786.R;

import broadcast.LocalBroadcastHelper;

/**
 * Hosts the engine (SIPProvider) while the app runs and hands it the screens' requests, which
 * arrive as "com.elvalio.itelmobiledialer.dialerguiintent" broadcasts naming the request in one
 * extra. With the native-dialer setting on, it also offers the phone's outgoing calls to
 * OutgoingCallDialogue.
 */
public class DialerService extends Service {

    public enum DialerType {
        STANDARD,
        EXPRESS_PLATINUM,
        PLUS_PLATINUM
    }

    /** Slot of the SIM the account belongs to. */
    public static int currentSim = 0;
    public static DialerType dialerType = DialerType.STANDARD;
    /**
     * While set, the phone's next outgoing call goes to OutgoingCallDialogue. Its "no" clears it so
     * that the call it places itself goes through; that call sets it again.
     */
    public static boolean interceptCall = true;

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            SIPProvider provider = SIPProvider.getInstance();
            if (extras.containsKey("startcall")) {
                provider.startCall(extras.getString("startcall"));
            } else if (extras.containsKey("callthrough")) {
                provider.callThrough(extras.getString("callthrough"));
            } else if (extras.containsKey("rejectcall")) {
                provider.rejectCall();
            } else if (extras.containsKey("acceptcall")) {
                provider.acceptCall();
            } else if (extras.containsKey("from_call")) {
                onCallAction(provider, extras.getString("from_call"));
            } else if (extras.containsKey("send_dtmf")) {
                provider.sendDtmf(extras.getString("send_dtmf"));
            } else if (extras.containsKey("gain")) {
                provider.setGain(extras.getString("gain"));
            } else if (extras.containsKey("send_unregister")) {
                provider.unregister();
            } else if (extras.containsKey("start_registration")) {
                provider.startRegistration();
            } else if (extras.containsKey("restart_sip_provider")) {
                provider.restart();
            } else if (extras.containsKey("pauseRegistrationAndSendStunRequest")) {
                provider.pauseRegistrationAndSendStunRequest();
            } else if (extras.containsKey("sendsms")) {
                provider.sendSms(extras.getStringArray("to1"), extras.getString("compose"));
            } else if (extras.containsKey("requesttype")) {
                provider.sendRequest(extras.getString("requesttype"));
            } else if (extras.containsKey("rate_request")) {
                provider.requestRate(extras.getString("rate_request"));
            }
        }
    };

    /** The phone's outgoing calls, while the native-dialer setting is on. */
    private final BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The app's own native call (call-through, or the dialogue's "no") passes whatever the
            // setting, which lets the next one be asked again.
            if (!interceptCall) {
                interceptCall = true;
                return;
            }
            // SettingsActivity stores the chosen radio button's id as the setting.
            int integrate = getSharedPreferences("MobileDialer", MODE_PRIVATE)
                    .getInt("integratewithdialer", R.id.integrate_native_no);
            if (integrate != R.id.integrate_native_yes) {
                return;
            }
            String number = getResultData();
            setResultData(null);
            Intent dialogue = new Intent(context, OutgoingCallDialogue.class);
            dialogue.putExtra("phonenumber", number);
            dialogue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogue);
        }
    };

    /** from_call: accept, reject, or start_ / stop_ with mute, speaker, bluetooth or sound. */
    private static void onCallAction(SIPProvider provider, String action) {
        boolean on = action.startsWith("start_");
        switch (action) {
            case "accept":
                provider.acceptCall();
                break;
            case "reject":
                provider.rejectCall();
                break;
            case "start_mute":
            case "stop_mute":
                provider.setMute(on);
                break;
            case "start_speaker":
            case "stop_speaker":
                provider.setSpeaker(on);
                break;
            case "start_bluetooth":
            case "stop_bluetooth":
                provider.setBluetooth(on);
                break;
            case "start_sound":
            case "stop_sound":
                provider.setSound(on);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SubscriptionUtil.context = getApplicationContext();
        IncomingCallMsgReceiver.getInstance(this);
        LocalBroadcastHelper.getInstance(this).registerReceiver(requestReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        SIPProvider.getInstance().start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SIPProvider.getInstance().stop();
        unregisterReceiver(outgoingCallReceiver);
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(requestReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
