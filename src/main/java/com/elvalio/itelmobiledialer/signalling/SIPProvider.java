package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SubscriptionUtil;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.IncomingCallMsgReceiver;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import broadcast.LocalBroadcastHelper;
import database.CallLogManager;
import logging.AppLogger;

/**
 * The engine: the state of the account with the operator's switch and of the one call, and the
 * requests of the screens that DialerService hands over. The operator's info, the balance and
 * rates come from the operator's server over HTTP GET (R.string.operator_server_url); the account
 * registers with the switch by SIP (RFC 3261 REGISTER, RFC 2617 MD5 digest) over a TCP connection.
 * The network work runs in order on one worker thread; the answers reach the screens as
 * broadcasts.
 */
public class SIPProvider implements SipConnection.Listener {

    private static final String DIALPAD = "com.elvalio.dialer.dialpad_intent_filter";
    private static final String MESSAGE = "com.elvalio.itelmobiledialer.message.";
    /** Seconds a registration lasts; it is renewed after nine tenths of them. */
    private static final int EXPIRES = 3600;
    private static final Random random = new Random();

    private static SIPProvider instance;
    private static volatile StunInfo stunInfo = new StunInfo();

    public static volatile String balance = "";
    public static volatile String currency = "";
    public static volatile boolean registered;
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

    /** Runs the network work one task after another; its thread ends when there is none. */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private Handler handler;
    private final Runnable renewRegistration = new Runnable() {
        @Override
        public void run() {
            startRegistration();
        }
    };

    private volatile SipConnection connection;
    private String callId;
    private String fromTag;
    private int cseq;
    /** The account of the last registration, which an unregistration removes. */
    private String user;
    private String password;
    /** The switch's last digest challenge; null until it sends one. */
    private String realm;
    private String nonce;
    /** The Expires of each REGISTER that waits for its final answer, by CSeq number. */
    private final Map<Integer, Integer> pendingRegisters = new ConcurrentHashMap<>();

    private SIPProvider() {
        worker.allowCoreThreadTimeOut(true);
    }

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
        handler = new Handler(Looper.getMainLooper());
        useStunInfo(loadStunInfo());
        providerRunning = true;
        startRegistration();
    }

    /** Closes the connection to the switch once the work asked before is done. */
    public void stop() {
        providerRunning = false;
        registered = false;
        handler.removeCallbacks(renewRegistration);
        worker.execute(this::closeConnection);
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

    private void useStunInfo(StunInfo info) {
        stunInfo = info;
        billingUrl = info.billingUrl;
        SUPPORT_EXTENSION = info.supportExtension;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * The file SettingsActivity reads: STUN_INFO_ + the saved op code, plus _ + the SIM's
     * subscription id when that is not 0.
     */
    private String stunFile() {
        int subscriptionId = SubscriptionUtil.getSubscriptionId(DialerService.currentSim);
        return "STUN_INFO_" + prefs().getString("op_code", "") + (subscriptionId == 0 ? "" : "_" + subscriptionId);
    }

    /** A missing or unreadable file gives a blank info. */
    private StunInfo loadStunInfo() {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(stunFile()))) {
            return (StunInfo) in.readObject();
        } catch (Exception e) {
            AppLogger.log("No operator info in " + stunFile());
            return new StunInfo();
        }
    }

    // Account

    public void startRegistration() {
        registrationStopped = false;
        worker.execute(this::register);
    }

    /**
     * On the worker: fetches the operator's info while it is not known, shows the operator, and
     * registers the saved account with the operator's switch.
     */
    private void register() {
        SharedPreferences prefs = prefs();
        String opCode = prefs.getString("op_code", "");
        if (opCode.isEmpty()) {
            return;
        }
        try {
            if (stunInfo.switchHost.isEmpty()) {
                List<String> answer = get("stun?op=" + URLEncoder.encode(opCode, "UTF-8"));
                if (answer == null) {
                    showStatus(R.string.operator_unknown);
                    return;
                }
                StunInfo info = StunInfo.parse(answer);
                try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(stunFile(), Context.MODE_PRIVATE))) {
                    out.writeObject(info);
                }
                useStunInfo(info);
            }
            toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_operator_name", stunInfo.operatorName));
            toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_operator_website", ""));
            // DialerStartupTask asks for a missing username or password.
            if (prefs.getString("username", "").isEmpty() || prefs.getString("password", "").isEmpty()) {
                return;
            }
            user = prefs.getString("username", "");
            password = prefs.getString("password", "");
            if (connection == null) {
                connection = new SipConnection(stunInfo.switchHost, stunInfo.switchPort, this);
                callId = Long.toHexString(random.nextLong()) + "@" + connection.localAddress();
                fromTag = Long.toHexString(random.nextLong());
                realm = null;
                nonce = null;
            }
            sendRegister(EXPIRES);
        } catch (IOException e) {
            AppLogger.warn(e);
            closeConnection();
            notRegistered(R.string.operator_unreachable);
        }
    }

    /** REGISTER of the account; expires 0 removes the registration. */
    private synchronized void sendRegister(int expires) throws IOException {
        String uri = "sip:" + stunInfo.domain;
        String address = "<sip:" + user + "@" + stunInfo.domain + ">";
        SipMessage request = new SipMessage("REGISTER " + uri + " SIP/2.0")
                .header("Via", "SIP/2.0/TCP " + connection.localAddress() + ";branch=z9hG4bK" + Long.toHexString(random.nextLong()))
                .header("Max-Forwards", "70")
                .header("From", address + ";tag=" + fromTag)
                .header("To", address)
                .header("Call-ID", callId)
                .header("CSeq", ++cseq + " REGISTER")
                .header("Contact", "<sip:" + user + "@" + connection.localAddress() + ";transport=tcp>")
                .header("Expires", String.valueOf(expires));
        if (nonce != null) {
            String response = md5(md5(user + ":" + realm + ":" + password)
                    + ":" + nonce + ":" + md5("REGISTER:" + uri));
            request.header("Authorization", "Digest username=\"" + user + "\", realm=\"" + realm
                    + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5");
        }
        pendingRegisters.put(cseq, expires);
        connection.send(request);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A name="value" parameter of a header field; null when it has none. */
    private static String parameter(String field, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(field);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Override
    public void onRequest(SipConnection from, SipMessage request) {
        try {
            from.send(request.response(501, "Not Implemented"));
        } catch (IOException e) {
            AppLogger.warn(e);
        }
    }

    /**
     * A challenge (401) is answered with the digest of the account; the final answer of a REGISTER
     * sets the registration and tells the dial pad.
     */
    @Override
    public void onResponse(SipConnection from, SipMessage response) {
        if (from != connection || !response.method().equals("REGISTER") || response.status() < 200) {
            return;
        }
        Integer expires = pendingRegisters.remove(Integer.parseInt(response.header("CSeq").split(" ")[0]));
        if (expires == null) {
            return;
        }
        if (response.status() == 401) {
            String challenge = response.header("WWW-Authenticate");
            realm = parameter(challenge, "realm");
            nonce = parameter(challenge, "nonce");
            try {
                sendRegister(expires);
            } catch (IOException e) {
                AppLogger.warn(e);
            }
        } else if (expires > 0 && response.status() != 200) {
            notRegistered(R.string.registration_failed);
        } else if (expires > 0) {
            registered = true;
            toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_registration_image", true));
            showStatus(R.string.registered);
            handler.removeCallbacks(renewRegistration);
            handler.postDelayed(renewRegistration, EXPIRES * 900L);
            worker.execute(this::updateBalance);
        }
    }

    @Override
    public void onClosed(SipConnection closed) {
        if (closed == connection) {
            connection = null;
            notRegistered(R.string.operator_unreachable);
        }
    }

    private void notRegistered(int status) {
        registered = false;
        toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_registration_image", false));
        showStatus(status);
    }

    private void closeConnection() {
        SipConnection closing = connection;
        connection = null;
        if (closing != null) {
            closing.close();
        }
    }

    /** The balance answer is "<amount> <currency>". */
    private void updateBalance() {
        try {
            List<String> answer = get("balance?op=" + URLEncoder.encode(prefs().getString("op_code", ""), "UTF-8"));
            if (answer != null) {
                String[] amount = answer.get(0).split(" ");
                balance = amount[0];
                currency = amount[1];
                toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_balance",
                        context.getString(R.string.balance_colon) + balance + " " + currency));
            }
        } catch (IOException e) {
            AppLogger.warn(e);
        }
    }

    /**
     * GET of path on the operator's server, with the account in Basic authorization: the lines of
     * the answer, or null when it is not 200 OK.
     */
    private List<String> get(String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(context.getString(R.string.operator_server_url) + path).openConnection();
        http.setConnectTimeout(10000);
        http.setReadTimeout(10000);
        String account = prefs().getString("username", "") + ":" + prefs().getString("password", "");
        http.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        try {
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            List<String> lines = new ArrayList<>();
            BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            return lines;
        } finally {
            http.disconnect();
        }
    }

    private void toDialpad(Intent intent) {
        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    private void showStatus(int text) {
        toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_display_status", context.getString(text)));
    }

    /** Unregisters at the switch (REGISTER with Expires: 0). */
    public void unregister() {
        registered = false;
        handler.removeCallbacks(renewRegistration);
        toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_registration_image", false));
        worker.execute(() -> {
            try {
                if (connection != null) {
                    sendRegister(0);
                }
            } catch (IOException e) {
                AppLogger.warn(e);
            }
        });
    }

    /**
     * Registration waits while the operator's info is fetched again, e.g. for a new operator
     * code, then goes on with it, on a new connection to its switch.
     */
    public void pauseRegistrationAndSendStunRequest() {
        registrationStopped = true;
        registered = false;
        worker.execute(() -> {
            closeConnection();
            useStunInfo(new StunInfo());
            registrationStopped = false;
            register();
        });
    }

    /** requestType: signup, pinverification or voicecall; the switch answers sign-up. */
    public void sendRequest(String requestType) {
        AppLogger.log("Request " + requestType);
    }

    /** The operator's rate of the number goes to the dial pad as rate_duration, or "undefined". */
    public void requestRate(final String number) {
        worker.execute(() -> {
            String rate = context.getString(R.string.undefined);
            try {
                List<String> answer = get("rate?op=" + URLEncoder.encode(prefs().getString("op_code", ""), "UTF-8")
                        + "&number=" + URLEncoder.encode(number, "UTF-8"));
                if (answer != null) {
                    rate = answer.get(0);
                }
            } catch (IOException e) {
                AppLogger.warn(e);
            }
            toDialpad(new Intent(DIALPAD).putExtra("rate_duration", rate));
        });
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
