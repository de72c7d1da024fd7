/*
 * Stand-in for the operator's servers that the app's engine (SIPProvider) talks to:
 * - its web server (provisioning, balance, rates), HTTP GET:
 *   /stun?op=<op code>    the operator's info as key=value lines, with the switch's address and
 *                         the SIP domain of its accounts added (404 for an unknown op code);
 *   /balance?op=<op code> with the account in Basic authorization: "<balance> <currency>"
 *                         (404 for a wrong account);
 *   /rate?op=&number=     the rate per minute of the longest matching number prefix (404: none).
 * - its switch, SIP over TCP: REGISTER with MD5 digest authentication (RFC 2617, realm = the
 *   domain "op<op code>"): 401 with a challenge, then 200 OK or 403 for a wrong user or password;
 *   Expires: 0 unregisters, and so does the end of the connection. Other requests get 501.
 * It holds no data of its own: operators, accounts and rates come from a data file in the format
 * of stubs/operator/example-data.txt, or from a test's load() call.
 * Alone (JDK 11+): java stubs/operator/src/stubs/operator/OperatorStandIn.java stubs/operator/example-data.txt [http port] [sip port]
 */
package stubs.operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
    /** The connection each registered "op code/user" registered over. */
    private final Map<String, Socket> registrations = new ConcurrentHashMap<>();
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
                String[] user = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2);
                String[] account = accounts.get(op + "/" + user[0]);
                if (account != null && account[0].equals(user[1])) {
                    body = account[1] + " " + account[2] + "\n";
                }
                break;
            case "/rate":
                String number = query.getOrDefault("number", "").replaceAll("\\D", "").replaceFirst("^00", "");
                for (int length = number.length(); body == null && length > 0; length--) {
                    body = rates.get(number.substring(0, length));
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

    /** One client's connection: each request gets its response; one nonce serves the connection. */
    private void serve(Socket connection) {
        String nonce = Long.toHexString(new Random().nextLong());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8))) {
            OutputStream out = connection.getOutputStream();
            for (String start = in.readLine(); start != null; start = in.readLine()) {
                if (start.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                }
                in.skip(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                out.write(respond(start, headers, nonce, connection).getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // The connection ended.
        } finally {
            registrations.values().removeIf(socket -> socket == connection);
            connections.remove(connection);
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
            String key = domain.substring(2) + "/" + user;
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
