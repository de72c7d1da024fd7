/*
 * Stand-in for the operator's servers that the app's engine (SIPProvider) talks to:
 * - its web server (provisioning, balance, rates), HTTP GET:
 *   /stun?op=<op code>    the operator's info as key=value lines, with the switch's address and
 *                         the SIP domain of its accounts added (404 for an unknown op code);
 *   /balance?op=<op code> with the account in Basic authorization: "<balance> <currency>"
 *                         (404 for a wrong account);
 *   /rate?op=&number=     the rate per minute of the longest matching number prefix (404: none);
 *   /signup?op=&number=&via=sms|voice  creates the number's account (password unknown to the
 *                         user, no credit) with a random PIN; the SMS or call that would tell
 *                         the PIN is a device: the PIN is printed on stdout (and given by
 *                         pinFor()); empty 200 (404 for an unknown op code);
 *   /verify?op=&number=&pin=  the right PIN activates: "<username> <password>" (404 otherwise).
 * - its switch, SIP over TCP: REGISTER with MD5 digest authentication (RFC 2617, realm = the
 *   domain "op<op code>"): 401 with a challenge, then 200 OK or 403 for a wrong user or password;
 *   Expires: 0 unregisters, and so does the end of the connection. It routes calls between the
 *   registered accounts: INVITE sip:<user>@op<op code> goes to the connection the user registered
 *   over (404 Not Found when none, 486 Busy Here while that one is in a call), then the call's
 *   other requests and all responses go to its other end by Call-ID. A MESSAGE (text message)
 *   to a registered user likewise goes to that user's connection and its final answer back (404
 *   Not Found when none). Other requests get 501.
 * It holds no data of its own: operators, accounts and rates come from a data file in the format
 * of stubs/operator/example-data.txt, or from a test's load() call.
 * Alone (JDK 11+): java stubs/operator/src/stubs/operator/OperatorStandIn.java stubs/operator/example-data.txt [http port] [sip port]
 */
package stubs.operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class OperatorStandIn {

    /** Provisioning lines by op code. */
    private final Map<String, String> operators = new ConcurrentHashMap<>();
    /** Password, balance and currency by "op code/user". */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** Rate per minute by number prefix. */
    private final Map<String, String> rates = new ConcurrentHashMap<>();
    /** PIN of each signed-up "op code/number" until it activates the account. */
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /** The connection each registered "op code/user" registered over. */
    private final Map<String, Socket> registrations = new ConcurrentHashMap<>();
    /** The connections of each call, caller's and callee's, by Call-ID. */
    private final Map<String, Socket[]> calls = new ConcurrentHashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final HttpServer web;
    private final ServerSocket switchSocket;

    /** Starts both servers; sip port 0 takes a free port, which provisioning tells. */
    public OperatorStandIn(int httpPort, int sipPort) throws IOException {
        web = HttpServer.create(new InetSocketAddress(httpPort), 0);
        web.createContext("/", this::answer);
        web.start();
        switchSocket = new ServerSocket(sipPort);
        new Thread(this::acceptConnections, "switch").start();
    }

    public static void main(String[] args) throws IOException {
        OperatorStandIn standIn = new OperatorStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 18070,
                args.length > 2 ? Integer.parseInt(args[2]) : 5060);
        standIn.load(new String(Files.readAllBytes(Paths.get(args[0])), UTF_8));
        System.out.println("Operator stand-in: HTTP on port " + standIn.web.getAddress().getPort()
                + ", switch on port " + standIn.switchSocket.getLocalPort());
    }

    /**
     * Adds (or replaces) operators, accounts and rates: "operator <op code>" followed by its
     * key=value lines, "account <op code> <user> <password> <balance> <currency>",
     * "rate <prefix> <rate>"; blank lines and lines starting with # are skipped.
     */
    public void load(String data) {
        String operator = null;
        for (String line : data.split("\n")) {
            String[] field = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            switch (field[0]) {
                case "operator":
                    operator = field[1];
                    operators.put(operator, "");
                    break;
                case "account":
                    accounts.put(field[1] + "/" + field[2], new String[] {field[3], field[4], field[5]});
                    break;
                case "rate":
                    rates.put(field[1], field[2]);
                    break;
                default:
                    operators.merge(operator, line.trim() + "\n", String::concat);
            }
        }
    }

    /** The PIN sign-up issued to the number, as its SMS or call tells it; null when none waits. */
    public String pinFor(String opCode, String number) {
        return pins.get(opCode + "/" + number);
    }

    public int sipPort() {
        return switchSocket.getLocalPort();
    }

    public boolean isRegistered(String opCode, String user) {
        return registrations.containsKey(opCode + "/" + user);
    }

    public void stop() throws IOException {
        web.stop(0);
        switchSocket.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }

    // Web server

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] field = pair.split("=", 2);
            query.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", "UTF-8"));
        }
        String op = query.getOrDefault("op", "");
        String body = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/stun":
                if (operators.containsKey(op)) {
                    body = operators.get(op) + "switch_host=localhost\nswitch_port=" + switchSocket.getLocalPort()
                            + "\ndomain=op" + op + "\n";
                }
                break;
            case "/balance":
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2);
                String[] account = accounts.get(op + "/" + credentials[0]);
                if (account != null && account[0].equals(credentials[1])) {
                    body = account[1] + " " + account[2] + "\n";
                }
                break;
            case "/rate":
                String number = query.getOrDefault("number", "").replaceAll("\\D", "").replaceFirst("^00", "");
                for (int length = number.length(); body == null && length > 0; length--) {
                    body = rates.get(number.substring(0, length));
                }
                break;
            case "/signup":
                if (operators.containsKey(op)) {
                    String signup = op + "/" + query.get("number");
                    accounts.computeIfAbsent(signup, key -> new String[] {Long.toHexString(new Random().nextLong()), "0.00", "USD"});
                    String pin = pins.computeIfAbsent(signup, key -> String.format("%04d", new Random().nextInt(10000)));
                    System.out.println("Sign-up PIN for " + query.get("number") + " (by " + query.get("via") + "): " + pin);
                    body = "";
                }
                break;
            case "/verify":
                String verify = op + "/" + query.get("number");
                if (query.getOrDefault("pin", "").equals(pins.get(verify))) {
                    pins.remove(verify);
                    body = query.get("number") + " " + accounts.get(verify)[0] + "\n";
                }
                break;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // Switch

    private void acceptConnections() {
        try {
            while (true) {
                Socket connection = switchSocket.accept();
                connections.add(connection);
                new Thread(() -> serve(connection), "switch connection").start();
            }
        } catch (IOException e) {
            // stop() closed the server socket.
        }
    }

    /** One client's connection: each message is routed (route); one nonce serves the connection. */
    private void serve(Socket connection) {
        String nonce = Long.toHexString(new Random().nextLong());
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()))) {
            for (String start = in.readLine(); start != null; start = in.readLine()) {
                if (start.isEmpty()) {
                    continue;
                }
                StringBuilder message = new StringBuilder(start).append("\r\n");
                Map<String, String> headers = new HashMap<>();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                    message.append(line).append("\r\n");
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                in.readFully(body);
                route(start, headers, message.append("\r\n").append(new String(body, UTF_8)).toString(), connection, nonce);
            }
        } catch (IOException e) {
            // The connection ended.
        } finally {
            registrations.values().removeIf(socket -> socket == connection);
            calls.values().removeIf(call -> call[0] == connection || call[1] == connection);
            connections.remove(connection);
        }
    }

    /**
     * The one place messages go: a call's messages to its other end, which a final answer to its
     * BYE or a failure answer to its INVITE ends; an INVITE opens a call to its user's connection,
     * a MESSAGE a route there until its final answer; other requests but ACK are answered here (respond).
     */
    private void route(String start, Map<String, String> headers, String message, Socket connection, String nonce) {
        Socket[] call = calls.get(headers.getOrDefault("call-id", ""));
        if (call == null && (start.startsWith("INVITE ") || start.startsWith("MESSAGE "))) {
            String uri = start.split(" ")[1];
            Socket callee = registrations.get(uri.substring(uri.indexOf('@') + 3).split(";")[0] + "/" + uri.substring(4, uri.indexOf('@')));
            if (callee == null) {
                send(connection, reply("404 Not Found", headers, ""));
                return;
            }
            if (start.startsWith("INVITE ") && calls.values().stream().anyMatch(other -> other[0] == callee || other[1] == callee)) {
                send(connection, reply("486 Busy Here", headers, ""));
                return;
            }
            call = new Socket[] {connection, callee};
            calls.put(headers.get("call-id"), call);
        }
        if (call != null) {
            send(call[0] == connection ? call[1] : call[0], message);
            String method = headers.get("cseq").split(" ")[1];
            int status = start.startsWith("SIP/2.0 ") ? Integer.parseInt(start.split(" ")[1]) : 0;
            if ((method.equals("BYE") || method.equals("MESSAGE")) && status >= 200 || method.equals("INVITE") && status >= 300) {
                calls.remove(headers.get("call-id"));
            }
        } else if (!start.startsWith("SIP/2.0 ") && !start.startsWith("ACK ")) {
            send(connection, respond(start, headers, nonce, connection));
        }
    }

    /** Writes to a connection; one that has ended is left to its own thread to clean up. */
    private static void send(Socket connection, String message) {
        synchronized (connection) {
            try {
                connection.getOutputStream().write(message.getBytes(UTF_8));
                connection.getOutputStream().flush();
            } catch (IOException e) {
                // The connection ended.
            }
        }
    }

    private String respond(String start, Map<String, String> headers, String nonce, Socket connection) {
        String status;
        String fields = "";
        if (!start.startsWith("REGISTER ")) {
            status = "501 Not Implemented";
        } else {
            String to = headers.getOrDefault("to", "");
            String user = to.substring(to.indexOf("sip:") + 4, to.indexOf('@'));
            String domain = to.substring(to.indexOf('@') + 1, to.indexOf('>'));
            String key = domain.replaceFirst("^op", "") + "/" + user;
            String authorization = headers.getOrDefault("authorization", "");
            String[] account = accounts.get(key);
            if (!nonce.equals(parameter(authorization, "nonce"))) {
                status = "401 Unauthorized";
                fields = "WWW-Authenticate: Digest realm=\"" + domain + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n";
            } else if (account == null || !md5(md5(user + ":" + domain + ":" + account[0]) + ":" + nonce + ":"
                    + md5("REGISTER:" + parameter(authorization, "uri"))).equals(parameter(authorization, "response"))) {
                status = "403 Forbidden";
            } else {
                status = "200 OK";
                if (headers.getOrDefault("expires", "").equals("0")) {
                    registrations.remove(key);
                } else {
                    registrations.put(key, connection);
                    fields = "Contact: " + headers.get("contact") + ";expires=" + headers.get("expires") + "\r\n";
                }
            }
        }
        return reply(status, headers, fields);
    }

    /** The switch's own response to a request, with its Via, From, To, Call-ID and CSeq. */
    private static String reply(String status, Map<String, String> headers, String fields) {
        return "SIP/2.0 " + status + "\r\nVia: " + headers.get("via") + "\r\nFrom: " + headers.get("from")
                + "\r\nTo: " + headers.get("to") + "\r\nCall-ID: " + headers.get("call-id") + "\r\nCSeq: "
                + headers.get("cseq") + "\r\n" + fields + "Content-Length: 0\r\n\r\n";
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
