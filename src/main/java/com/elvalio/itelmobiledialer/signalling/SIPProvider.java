package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SubscriptionUtil;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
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
import java.util.Locale;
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
 * requests of the screens that DialerService hands over. The operator's info, the balance,
 * rates and sign-up come from the operator's server over HTTP GET (R.string.operator_server_url); the account
 * registers with the switch by SIP (RFC 3261 REGISTER, RFC 2617 MD5 digest) over a TCP connection.
 * The network work runs in order on one worker thread; the answers reach the screens as
 * broadcasts. Calls go through the switch on the same connection (INVITE, ACK, BYE, CANCEL; DTMF
 * in INFO) with their media in RtpSession; the call's state is kept on the main thread. Text
 * messages go both ways on it too (MESSAGE), kept in the SMS threads of CallLogManager.
 */
public class SIPProvider implements SipConnection.Listener {

    private static final String DIALPAD = "com.elvalio.dialer.dialpad_intent_filter";
    private static final String CALL_SCREEN = "com.elvalio.dialer.broadcastfromdialer";
    private static final String MESSAGE = "com.elvalio.itelmobiledialer.message.";
    /** Seconds a registration lasts; it is renewed after nine tenths of them. */
    private static final int EXPIRES = 3600;
    private static final Random random = new Random();

    private static SIPProvider instance;
    private static volatile StunInfo stunInfo = new StunInfo();

    public static volatile String balance = "";
    public static volatile String currency = "";
    public static volatile boolean registered;
    public static volatile CallState callState = CallState.READY;
    public static boolean providerRunning;
    /** Set while registration waits, e.g. for the operator's info of a new operator code. */
    public static boolean registrationStopped;
    /** The operator signs users up through an SMS sent from the phone. */
    public static boolean signupBySmsFromPhone;

    /** Base address of the operator's web pages; empty while unknown. */
    public String billingUrl = "";
    /** Number of the operator's support line; the call screen names it "Support". */
    public String supportExtension;

    private Context context;
    private AudioManager audioManager;
    private String callNumber;
    private boolean incoming;
    /** When the call was connected (SystemClock.elapsedRealtime); 0 while it is not. */
    private long connectedAt;
    /**
     * The call's dialog: the connection it goes over, its INVITE (sent or received), Call-ID, and
     * this end's and the far end's address as the From and To of this end's requests.
     */
    private SipConnection callConnection;
    private SipMessage invite;
    private String dialogId;
    private String dialogFrom;
    private String dialogTo;
    private int dialogCseq;
    private RtpSession media;
    /** Once a second while connected: the call's time to the call screen. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
            toCallScreen("display_duration", String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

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
    /** The account and domain of the last registration, which an unregistration removes. */
    private String user;
    private String password;
    private String domain;
    /** The switch's last digest challenge; null until it sends one. */
    private String realm;
    private String nonce;
    /** The Expires of each REGISTER that waits for its final answer, by CSeq number. */
    private final Map<Integer, Integer> pendingRegisters = new ConcurrentHashMap<>();
    /** The id of each message sent that waits for its final answer, by its Call-ID. */
    private final Map<String, Long> pendingMessages = new ConcurrentHashMap<>();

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

    /** Ends the call and closes the connection to the switch once the work asked before is done. */
    public void stop() {
        providerRunning = false;
        registered = false;
        handler.removeCallbacks(renewRegistration);
        rejectCall();
        worker.execute(this::closeConnection);
    }

    public void restart() {
        stop();
        start(context);
    }

    /** Forgets the operator's info and the account's state, e.g. when the operator code changes. */
    public void reset() {
        useStunInfo(new StunInfo());
        registered = false;
        balance = "";
        currency = "";
    }

    private void useStunInfo(StunInfo info) {
        stunInfo = info;
        billingUrl = info.billingUrl;
        supportExtension = info.supportExtension;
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
                BrandingImageManager.getInstance(context).storeDownloadSettings(info);
            }
            toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_operator_name", stunInfo.operatorName));
            toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_operator_website", ""));
            // DialerStartupTask asks for a missing username or password.
            if (prefs.getString("username", "").isEmpty() || prefs.getString("password", "").isEmpty()) {
                return;
            }
            user = prefs.getString("username", "");
            password = prefs.getString("password", "");
            domain = stunInfo.domain;
            if (connection == null) {
                connection = new SipConnection(stunInfo.switchHost, stunInfo.switchPort, this);
                callId = tag() + "@" + connection.localAddress();
                fromTag = tag();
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
        String uri = "sip:" + domain;
        String address = "<sip:" + user + "@" + domain + ">";
        SipMessage request = newRequest("REGISTER", uri, connection, address + ";tag=" + fromTag, address, callId, ++cseq)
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

    /**
     * The switch's requests, by method, on the main thread where the call's state is kept: INVITE
     * offers a call, BYE and CANCEL end it, INFO (DTMF of the far end) is taken, MESSAGE (a text of
     * another account) is stored.
     */
    @Override
    public void onRequest(SipConnection from, SipMessage request) {
        handler.post(() -> {
            switch (request.method()) {
                case "INVITE":
                    offered(request);
                    break;
                case "ACK":
                    break;
                case "BYE":
                case "CANCEL":
                    hungUp(request);
                    break;
                case "INFO":
                    send(response(request, 200, "OK"));
                    break;
                case "MESSAGE":
                    received(request);
                    break;
                default:
                    send(response(request, 501, "Not Implemented"));
            }
        });
    }

    /** Responses, by the method they answer: REGISTER and MESSAGE here, the call's on the main thread. */
    @Override
    public void onResponse(SipConnection from, SipMessage response) {
        if (from != connection) {
            return;
        }
        if (response.method().equals("REGISTER")) {
            // The registration's state belongs to the worker, which opens and closes the connection.
            worker.execute(() -> {
                if (from == connection) {
                    onRegisterResponse(response);
                }
            });
        } else if (response.method().equals("MESSAGE")) {
            onMessageResponse(response);
        } else {
            handler.post(() -> onCallResponse(response));
        }
    }

    /**
     * A challenge (401) is answered with the digest of the account; the final answer of a REGISTER
     * sets the registration and tells the dial pad.
     */
    private void onRegisterResponse(SipMessage response) {
        if (response.status() < 200) {
            return;
        }
        Integer expires = pendingRegisters.remove(Integer.parseInt(response.header("CSeq").split(" ")[0]));
        if (expires == null) {
            return;
        }
        String challenge = response.header("WWW-Authenticate");
        if (response.status() == 401 && parameter(challenge, "nonce").equals(nonce)) {
            // The digest for this nonce was refused: a wrong account, not a new challenge.
            notRegistered(R.string.registration_failed);
        } else if (response.status() == 401) {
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
        worker.execute(() -> {
            if (closed == connection) {
                connection = null;
                notRegistered(R.string.operator_unreachable);
                handler.post(this::endCall);
            }
        });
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
                String[] amountAndCurrency = answer.get(0).split(" ");
                balance = amountAndCurrency[0];
                currency = amountAndCurrency[1];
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

    /**
     * Sign-up of the number SignupActivity saved as phone with the operator of the op code:
     * signup or voicecall has the operator send a PIN by SMS or read it by a call (sms_ack);
     * pinverification checks the typed PIN (TEMP_PIN), and the account the operator answers
     * "<username> <password>" is saved as the settings save it (success). Otherwise failed; the
     * answer goes to SignupActivity.
     */
    public void sendRequest(final String requestType) {
        worker.execute(() -> {
            SharedPreferences prefs = prefs();
            String answer = "failed";
            try {
                String query = "?op=" + URLEncoder.encode(prefs.getString("op_code", ""), "UTF-8")
                        + "&number=" + URLEncoder.encode(prefs.getString("phone", ""), "UTF-8");
                if (requestType.equals("pinverification")) {
                    List<String> account = get("verify" + query + "&pin=" + URLEncoder.encode(prefs.getString("TEMP_PIN", ""), "UTF-8"));
                    if (account != null) {
                        String[] field = account.get(0).split(" ");
                        prefs.edit().putString("username", field[0]).putString("password", field[1]).commit();
                        answer = "success";
                    }
                } else if (get("signup" + query + "&via=" + (requestType.equals("voicecall") ? "voice" : "sms")) != null) {
                    answer = "sms_ack";
                }
            } catch (IOException e) {
                AppLogger.warn(e);
            }
            LocalBroadcastHelper.getInstance(context).sendBroadcast(
                    new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", answer));
        });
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

    /**
     * Each message is stored as pending (type 2) in the number's thread and goes to the switch in a
     * SIP MESSAGE (RFC 3428, text/plain); while not registered it fails (type 1) at once.
     */
    public void sendSms(String[] numbers, String text) {
        CallLogManager store = CallLogManager.getInstance(context);
        for (String number : numbers) {
            SipConnection via = connection;
            long id = store.addMessage(number, text, registered && via != null ? 2 : 1);
            if (registered && via != null) {
                SipMessage message = newRequest("MESSAGE", "sip:" + number + "@" + stunInfo.domain, via,
                        "<sip:" + user + "@" + stunInfo.domain + ">;tag=" + tag(), "<sip:" + number + "@" + stunInfo.domain + ">",
                        tag() + "@" + via.localHost(), 1)
                        .header("Content-Type", "text/plain;charset=UTF-8");
                message.body = text;
                pendingMessages.put(message.header("Call-ID"), id);
                send(message);
            }
            smsChanged(number);
        }
    }

    /** The final answer to a message sent marks it sent (type 0) when 2xx, else failed (1). */
    private void onMessageResponse(SipMessage response) {
        Long id = response.status() < 200 ? null : pendingMessages.remove(response.header("Call-ID"));
        if (id != null) {
            CallLogManager.getInstance(context).updateMessageType(id, response.status() < 300 ? 0 : 1);
            smsChanged(response.header("To").replaceAll(".*sip:([^@>;]*).*", "$1"));
        }
    }

    /** A message of another account is taken (200 OK) and stored (type 0) in its number's thread. */
    private void received(SipMessage request) {
        send(response(request, 200, "OK"));
        String number = request.header("From").replaceAll(".*sip:([^@>;]*).*", "$1");
        CallLogManager.getInstance(context).addMessage(number, request.body, 0);
        smsChanged(number);
    }

    /** The open thread of the number reloads (ShowSMSDetailsActivity's SmsReceiver). */
    private void smsChanged(String number) {
        toDialpad(new Intent(DIALPAD).putExtra(MESSAGE + "update_sms", number));
    }

    // Call

    /**
     * Places a call to number: through the access number when the settings route calls on the
     * network in use so, else over the switch with the call screen open.
     */
    public void startCall(String number) {
        if (callState != CallState.READY) {
            return;
        }
        if (routedThroughAccessNumber()) {
            callThrough(number);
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
        callConnection = connection;
        if (!registered || callConnection == null) {
            endCall();
            return;
        }
        media = new RtpSession();
        dialogId = tag() + "@" + callConnection.localHost();
        dialogFrom = "<sip:" + user + "@" + stunInfo.domain + ">;tag=" + tag();
        dialogTo = "<sip:" + number + "@" + stunInfo.domain + ">";
        dialogCseq = 0;
        invite = request("INVITE").header("Contact", contact()).header("Content-Type", "application/sdp");
        invite.body = media.describe(callConnection.localHost());
        send(invite);
        showCallStatus(R.string.calling);
    }

    /**
     * The settings route calls through the access number: "always ask" is off and call-through
     * is chosen for the network in use (Wi-Fi or mobile data), of an operator that offers it.
     */
    private boolean routedThroughAccessNumber() {
        SharedPreferences prefs = prefs();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // SettingsActivity stores the chosen radio buttons' ids as the settings.
        int route = network != null && network.getType() == ConnectivityManager.TYPE_WIFI
                ? prefs.getInt("wifion", R.id.wifi_on_voip) : prefs.getInt("gon", R.id.g_on_voip);
        return stunInfo.CALLTHROUGH && prefs.getInt("alwaysask", R.id.always_ask_no) != R.id.always_ask_yes
                && (route == R.id.wifi_on_call_through || route == R.id.g_on_call_through);
    }

    /**
     * A call through the access number of the settings (or the operator's default): a native call
     * that dials it, then after pauses the PIN when the operator asks one, the call-through
     * password when it asks that too, and the number, ended by '#'. It is logged as type 3.
     */
    public void callThrough(String number) {
        SharedPreferences prefs = prefs();
        StringBuilder dial = new StringBuilder(prefs.getString("access", stunInfo.defaultAccessNumber));
        if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
            dial.append(',').append(prefs.getString("PIN", ""));
        }
        if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
            dial.append(',').append(prefs.getString("pass", ""));
        }
        dial.append(',').append(number).append('#');
        // The app's own native call is not offered to OutgoingCallDialogue.
        DialerService.interceptCall = false;
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial.toString(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        CallLogManager.getInstance(context).addCall(number, 3, 0, 60);
    }

    /**
     * A call the switch offers rings (IncomingCallMsgReceiver shows IncomingCallDialogue); during
     * another call it gets Busy Here.
     */
    private void offered(SipMessage request) {
        if (callState != CallState.READY) {
            send(request.response(486, "Busy Here"));
            return;
        }
        Matcher caller = Pattern.compile("sip:([^@>;]*)").matcher(request.header("From"));
        caller.find();
        callState = CallState.RINGING;
        callNumber = caller.group(1);
        incoming = true;
        connectedAt = 0;
        callConnection = connection;
        invite = request;
        dialogId = request.header("Call-ID");
        dialogFrom = request.header("To") + ";tag=" + tag();
        dialogTo = request.header("From");
        dialogCseq = 0;
        send(response(request, 180, "Ringing"));
        Intent intent = new Intent(IncomingCallMsgReceiver.ACTION_INCOMING_CALL);
        intent.putExtra("phonenumber", callNumber);
        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Answers the ringing call. The dialogue and the call screen it opens both ask: the first
     * answers, and the screen, which may open after that, gets connected again.
     */
    public void acceptCall() {
        if (callState == CallState.RINGING) {
            media = new RtpSession();
            SipMessage ok = response(invite, 200, "OK").header("Contact", contact()).header("Content-Type", "application/sdp");
            ok.body = media.describe(callConnection.localHost());
            send(ok);
            connected(invite.body);
        } else if (callState == CallState.CONNECTED && incoming) {
            showCallStatus(R.string.connected);
        }
    }

    /** Answers to the INVITE of the call placed: ringing, connected (ACK), or refused. */
    private void onCallResponse(SipMessage response) {
        if (!response.header("Call-ID").equals(dialogId) || !response.method().equals("INVITE")) {
            return;
        }
        int status = response.status();
        if (status == 180 || status == 183) {
            showCallStatus(R.string.call_progressing);
        } else if (status >= 200 && status < 300 && callState == CallState.CALLING) {
            dialogTo = response.header("To");
            send(request("ACK"));
            connected(response.body);
        } else if (status >= 300) {
            endCall();
        }
    }

    /** The media starts with the far end's SDP, and the timer. */
    private void connected(String sdp) {
        callState = CallState.CONNECTED;
        connectedAt = SystemClock.elapsedRealtime();
        media.start(sdp);
        showCallStatus(R.string.connected);
        handler.postDelayed(tick, 1000);
    }

    /** Ends the call from this end: BYE once connected, Decline to a call offered, CANCEL to one placed. */
    public void rejectCall() {
        if (callState == CallState.CONNECTED) {
            send(request("BYE"));
        } else if (callState == CallState.RINGING) {
            send(response(invite, 603, "Decline"));
        } else if (invite != null) {
            send(request("CANCEL"));
        }
        endCall();
    }

    /** The far end ends the call: BYE, or CANCEL of the call it offered (Request Terminated). */
    private void hungUp(SipMessage request) {
        send(response(request, 200, "OK"));
        if (request.header("Call-ID").equals(dialogId)) {
            if (request.method().equals("CANCEL")) {
                send(response(invite, 487, "Request Terminated"));
            }
            endCall();
        }
    }

    /**
     * The end of the call, either side. It is logged: outgoing (type 0), incoming answered (1) or
     * not answered (2), with the connected time in milliseconds; the call screen gets call_end and
     * IncomingCallDialogue stop_dialogue.
     */
    private void endCall() {
        if (callState == CallState.READY) {
            return;
        }
        int type = !incoming ? 0 : (connectedAt != 0 ? 1 : 2);
        long duration = connectedAt != 0 ? SystemClock.elapsedRealtime() - connectedAt : 0;
        CallLogManager.getInstance(context).addCall(callNumber, type, duration, 60);
        callState = CallState.READY;
        callNumber = null;
        connectedAt = 0;
        invite = null;
        dialogId = null;
        handler.removeCallbacks(tick);
        if (media != null) {
            media.close();
            media = null;
        }
        LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent(CALL_SCREEN)
                .putExtra("display_status", context.getString(R.string.call_end)).putExtra("stop_dialogue", ""));
    }

    /** The digit goes to the far end in an INFO (application/dtmf-relay). */
    public void sendDtmf(String digit) {
        if (callState != CallState.CONNECTED) {
            return;
        }
        SipMessage info = request("INFO").header("Content-Type", "application/dtmf-relay");
        info.body = "Signal=" + digit + "\r\nDuration=160\r\n";
        send(info);
    }

    /** A request of the call's dialog; ACK and CANCEL take the number of the INVITE, 1. */
    private SipMessage request(String method) {
        int number = method.equals("ACK") || method.equals("CANCEL") ? 1 : ++dialogCseq;
        return newRequest(method, "sip:" + callNumber + "@" + stunInfo.domain, callConnection, dialogFrom, dialogTo, dialogId, number);
    }

    /** A request of the account sent on a connection, with a new Via branch. */
    private static SipMessage newRequest(String method, String uri, SipConnection via, String from, String to,
                                         String callId, int cseq) {
        return new SipMessage(method + " " + uri + " SIP/2.0")
                .header("Via", "SIP/2.0/TCP " + via.localAddress() + ";branch=z9hG4bK" + tag())
                .header("Max-Forwards", "70")
                .header("From", from)
                .header("To", to)
                .header("Call-ID", callId)
                .header("CSeq", cseq + " " + method);
    }

    /** A random tag, branch or Call-ID part. */
    private static String tag() {
        return Long.toHexString(random.nextLong());
    }

    /** A response of this end; in the call's dialog its To carries this end's tag. */
    private SipMessage response(SipMessage request, int status, String reason) {
        SipMessage response = request.response(status, reason);
        return request.header("Call-ID").equals(dialogId) ? response.set("To", dialogFrom) : response;
    }

    private String contact() {
        return "<sip:" + user + "@" + callConnection.localAddress() + ";transport=tcp>";
    }

    /** Sends on the worker, after the work asked before; without a connection nothing goes. */
    private void send(SipMessage message) {
        worker.execute(() -> {
            SipConnection to = connection;
            try {
                if (to != null) {
                    to.send(message);
                }
            } catch (IOException e) {
                AppLogger.warn(e);
            }
        });
    }

    private void showCallStatus(int text) {
        toCallScreen("display_status", context.getString(text));
    }

    private void toCallScreen(String name, String value) {
        LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent(CALL_SCREEN).putExtra(name, value));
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

    /** The gain panel's level, "in N" or "out N", to the call's audio. */
    public void setGain(String level) {
        if (media != null) {
            media.audio.setGain(level);
        }
    }

    /** Turns the far end's voice off or on. */
    public void setSound(boolean on) {
        audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, !on);
    }
}
