/*
 * Stands in for a device: the phone of another subscriber of the operator, at the far end of the
 * app's calls. It registers its account with the operator's switch (SIP over TCP, MD5 digest),
 * rings and answers each call it is offered (180 Ringing, then 200 OK after ringMillis; 486 Busy
 * Here during a call), echoes the call's RTP packets to where they come from, prints the DTMF
 * digits (SIP INFO, application/dtmf-relay), the text messages (SIP MESSAGE) and other requests it
 * gets, and places a call, hangs up or sends a text message on command. What it prints is kept in
 * events() too. JDK only.
 * Alone (JDK 11+), with the operator stand-in running:
 *   java stubs/phone/src/stubs/phone/PhoneStandIn.java <switch host> <switch port> <op code> <user> <password>
 * then commands on stdin: call <number>, hangup, message <number> <text>, quit.
 */
package stubs.phone;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PhoneStandIn {

    /** Milliseconds it rings before it answers. */
    public volatile long ringMillis = 1000;

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final DataInputStream in;
    private final DatagramSocket media = new DatagramSocket();
    private final String domain;
    private final String user;
    private final String password;
    private final Random random = new Random();
    private int cseq;
    private int inviteCseq;
    /**
     * The call: its INVITE (the one received, or the Call-ID of the one sent), and this end's and
     * the far end's address as the From and To of this end's requests; no invite, no call.
     */
    private Map<String, String> invite;
    private String from;
    private String to;
    private boolean offered;
    private boolean answered;

    public PhoneStandIn(String host, int port, String opCode, String user, String password) throws IOException {
        domain = "op" + opCode;
        this.user = user;
        this.password = password;
        socket = new Socket(host, port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        new Thread(this::read, "phone SIP").start();
        new Thread(this::echo, "phone RTP").start();
        register(null);
    }

    public static void main(String[] args) throws IOException {
        PhoneStandIn phone = new PhoneStandIn(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        for (String line = commands.readLine(); line != null && !line.equals("quit"); line = commands.readLine()) {
            if (line.startsWith("call ")) {
                phone.call(line.substring(5).trim());
            } else if (line.equals("hangup")) {
                phone.hangUp();
            } else if (line.startsWith("message ")) {
                String[] field = line.split(" ", 3);
                phone.message(field[1], field[2]);
            }
        }
        phone.stop();
    }

    public List<String> events() {
        return events;
    }

    public synchronized void call(String number) throws IOException {
        if (invite != null) {
            return;
        }
        invite = new HashMap<>();
        invite.put("call-id", tag() + "@" + host());
        from = "<sip:" + user + "@" + domain + ">;tag=" + tag();
        to = "<sip:" + number + "@" + domain + ">";
        offered = false;
        answered = false;
        request("INVITE", sdp());
        event("calling " + number);
    }

    /** BYE once answered, Decline to a call ringing here, CANCEL to one it placed. */
    public synchronized void hangUp() throws IOException {
        if (invite == null) {
            return;
        }
        if (answered) {
            request("BYE", "");
        } else if (offered) {
            reply(invite, "603 Decline", "");
        } else {
            request("CANCEL", "");
        }
        invite = null;
        event("hung up");
    }

    /** A text message to number through the switch (MESSAGE, text/plain); its answer is printed. */
    public synchronized void message(String number, String text) throws IOException {
        send("MESSAGE sip:" + number + "@" + domain + " SIP/2.0", "Via: SIP/2.0/TCP " + host() + ";branch=z9hG4bK" + tag()
                + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + user + "@" + domain + ">;tag=" + tag() + "\r\nTo: <sip:" + number
                + "@" + domain + ">\r\nCall-ID: " + tag() + "@" + host() + "\r\nCSeq: " + ++cseq + " MESSAGE\r\n", text);
    }

    public void stop() throws IOException {
        socket.close();
        media.close();
    }

    private void event(String text) {
        events.add(text);
        System.out.println("phone " + user + ": " + text);
    }

    private void read() {
        try {
            for (String start = in.readLine(); start != null; start = in.readLine()) {
                if (start.isEmpty()) {
                    continue;
                }
                Map<String, String> message = new HashMap<>();
                message.put("start", start);
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    message.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(message.getOrDefault("content-length", "0"))];
                in.readFully(body);
                message.put("body", new String(body, UTF_8));
                if (start.startsWith("SIP/2.0 ")) {
                    onResponse(message);
                } else {
                    onRequest(message);
                }
            }
        } catch (IOException e) {
            // stop() closed the connection.
        }
    }

    /** The requests that reach it, by method. */
    private synchronized void onRequest(Map<String, String> request) throws IOException {
        String method = request.get("start").split(" ")[0];
        boolean ofCall = invite != null && request.get("call-id").equals(invite.get("call-id"));
        switch (method) {
            case "INVITE":
                if (invite != null) {
                    reply(request, "486 Busy Here", "");
                    break;
                }
                invite = request;
                to = request.get("from");
                from = request.get("to") + ";tag=" + tag();
                offered = true;
                answered = false;
                reply(request, "180 Ringing", "");
                event("ringing, call from " + to.replaceAll(".*sip:([^@>;]*).*", "$1"));
                new Thread(() -> answer(request), "phone ringing").start();
                break;
            case "ACK":
                break;
            case "BYE":
            case "CANCEL":
                reply(request, "200 OK", "");
                if (ofCall) {
                    if (method.equals("CANCEL")) {
                        reply(invite, "487 Request Terminated", "");
                    }
                    invite = null;
                    event("the far end hung up");
                }
                break;
            case "MESSAGE":
                reply(request, "200 OK", "");
                event("message from " + request.get("from").replaceAll(".*sip:([^@>;]*).*", "$1") + ": " + request.get("body"));
                break;
            case "INFO":
                reply(request, "200 OK", "");
                Matcher signal = Pattern.compile("Signal=(\\S+)").matcher(request.get("body"));
                event("dtmf " + (signal.find() ? signal.group(1) : ""));
                break;
            default:
                event(method + " " + request.get("body"));
                reply(request, "501 Not Implemented", "");
        }
    }

    /** Answers the call after ringMillis, unless it has ended meanwhile. */
    private void answer(Map<String, String> call) {
        try {
            Thread.sleep(ringMillis);
            synchronized (this) {
                if (invite == call) {
                    answered = true;
                    reply(call, "200 OK", sdp());
                    event("connected");
                }
            }
        } catch (InterruptedException | IOException e) {
            // stop() closed the connection.
        }
    }

    private synchronized void onResponse(Map<String, String> response) throws IOException {
        String[] status = response.get("start").split(" ", 3);
        int code = Integer.parseInt(status[1]);
        String method = response.get("cseq").split(" ")[1];
        if (method.equals("REGISTER")) {
            if (code == 401) {
                register(response.get("www-authenticate"));
            } else {
                event(code == 200 ? "registered" : "not registered: " + status[1] + " " + status[2]);
            }
        } else if (method.equals("MESSAGE")) {
            event("message " + status[1] + " " + status[2]);
        } else if (method.equals("INVITE") && invite != null && response.get("call-id").equals(invite.get("call-id"))) {
            if (code == 180) {
                event("ringing at the far end");
            } else if (code == 200 && !answered) {
                answered = true;
                to = response.get("to");
                request("ACK", "");
                event("connected");
            } else if (code >= 300) {
                invite = null;
                event("refused: " + status[1] + " " + status[2]);
            }
        }
    }

    /** The RTP packets go back to where they came from. */
    private void echo() {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        try {
            while (true) {
                packet.setLength(1500);
                media.receive(packet);
                media.send(packet);
            }
        } catch (IOException e) {
            // stop() closed the socket.
        }
    }

    private void register(String challenge) throws IOException {
        String uri = "sip:" + domain;
        String authorization = "";
        if (challenge != null) {
            String realm = parameter(challenge, "realm");
            String nonce = parameter(challenge, "nonce");
            String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
            authorization = "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                    + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5\r\n";
        }
        String address = "<sip:" + user + "@" + domain + ">";
        send("REGISTER " + uri + " SIP/2.0", "Via: SIP/2.0/TCP " + host() + ";branch=z9hG4bK" + tag()
                + "\r\nFrom: " + address + ";tag=" + tag() + "\r\nTo: " + address + "\r\nCall-ID: register-" + user + "@" + host()
                + "\r\nCSeq: " + ++cseq + " REGISTER\r\nContact: <sip:" + user + "@" + host() + ";transport=tcp>\r\nExpires: 3600\r\n"
                + authorization, "");
    }

    /** A request of the call; ACK and CANCEL take the number of the INVITE. */
    private void request(String method, String body) throws IOException {
        int number = method.equals("ACK") || method.equals("CANCEL") ? inviteCseq : ++cseq;
        if (method.equals("INVITE")) {
            inviteCseq = number;
        }
        send(method + " sip:" + to.replaceAll(".*sip:([^@>;]*).*", "$1") + "@" + domain + " SIP/2.0",
                "Via: SIP/2.0/TCP " + host() + ";branch=z9hG4bK" + tag() + "\r\nMax-Forwards: 70\r\nFrom: " + from
                + "\r\nTo: " + to + "\r\nCall-ID: " + invite.get("call-id") + "\r\nCSeq: " + number + " " + method
                + "\r\nContact: <sip:" + user + "@" + host() + ";transport=tcp>\r\n", body);
    }

    /** A response; to the call's INVITE its To carries this end's tag. */
    private void reply(Map<String, String> request, String status, String body) throws IOException {
        send("SIP/2.0 " + status, "Via: " + request.get("via") + "\r\nFrom: " + request.get("from") + "\r\nTo: "
                + (request == invite ? from : request.get("to")) + "\r\nCall-ID: " + request.get("call-id")
                + "\r\nCSeq: " + request.get("cseq") + "\r\nContact: <sip:" + user + "@" + host() + ";transport=tcp>\r\n", body);
    }

    private void send(String start, String fields, String body) throws IOException {
        String message = start + "\r\n" + fields + (body.isEmpty() ? "" : start.startsWith("MESSAGE ")
                ? "Content-Type: text/plain;charset=UTF-8\r\n" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.getBytes(UTF_8).length + "\r\n\r\n" + body;
        synchronized (socket) {
            socket.getOutputStream().write(message.getBytes(UTF_8));
        }
    }

    private String sdp() {
        String host = socket.getLocalAddress().getHostAddress();
        return "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio "
                + media.getLocalPort() + " RTP/AVP 0\r\n";
    }

    private String host() {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    private String tag() {
        return Long.toHexString(random.nextLong());
    }

    private static String parameter(String field, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(field);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
