/*
 * Stand-in for the operator's money server, the host that the app's mobile money screens
 * (mobilemoney.MoneyTransferClient) talk to: a TCP server on this machine that speaks the client's
 * line protocol (requests of protocol.MessageBuilder, the replies MoneyTransferClient reads).
 * Accounts, countries, service and account types, fees and the pending rule come from a data file
 * (stubs/money/example-data.txt) or a test's calls; every answer is computed from them.
 * A wrong password ends the connection. A transfer carries no password: the request code of the
 * priced transfer, which only a request with the account's password got on that connection,
 * authorises it. One of at least the "pending" amount waits until settle() is called.
 * Alone (JDK 17): java stubs/money/src/stubs/money/MoneyServerStandIn.java stubs/money/example-data.txt [port]
 */
package stubs.money;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MoneyServerStandIn {
    /** Transaction ids go on across instances, as a server's would, so an app's old log never clashes. */
    private static int lastId = 1000;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Country> countries = new LinkedHashMap<>();
    private final Map<Integer, Transaction> transactions = new HashMap<>();
    private final List<Socket> connections = new ArrayList<>();
    private final ServerSocket server;
    private double smsCost;
    private double pendingFrom = Double.MAX_VALUE;
    private int lastCode;

    private MoneyServerStandIn(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
    }

    /** Listens on port of this machine with the data of dataFile. */
    public static MoneyServerStandIn start(int port, String dataFile) throws IOException {
        MoneyServerStandIn s = new MoneyServerStandIn(port);
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(" ", 5);
            if (f[0].equals("account")) s.account(f[1], f[2], Double.parseDouble(f[3]));
            else if (f[0].equals("country")) s.countries.put(Integer.valueOf(f[1]), new Country(f[2], f[3], f[4], new LinkedHashMap<>()));
            else if (f[0].equals("service")) {
                // service <country id> <fee percent> Mobile wallet:Personal,Agent
                String[] t = line.trim().split(" ", 4)[3].split(":", 2);
                s.countries.get(Integer.valueOf(f[1])).services().put(t[0], new Service(Double.parseDouble(f[2]), t[1].split(",")));
            }
            else if (f[0].equals("sms")) s.smsCost = Double.parseDouble(f[1]);
            else if (f[0].equals("pending")) s.pendingFrom = Double.parseDouble(f[1]);
        }
        new Thread(s::accept, "money-server").start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 7070, args[0]);
    }

    /** Adds or changes a dialer account. */
    public synchronized void account(String username, String password, double balance) {
        accounts.put(username, new Account(password, balance));
    }

    /** The operator finishes every waiting transfer with status (1 success, 0 failed). */
    public synchronized void settle(int status) {
        for (Transaction t : transactions.values())
            if (t.status != 0 && t.status != 1) {
                t.status = status;
                t.remark = status == 1 ? "Transfer completed" : "Transfer failed";
            }
    }

    public void stop() throws IOException {
        server.close();
        synchronized (this) {
            for (Socket s : connections) s.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                synchronized (this) {
                    connections.add(s);
                }
                new Thread(() -> serve(s), "money-connection").start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    /** One client connection; it keeps the transfers it priced (request code -> quote). */
    private void serve(Socket socket) {
        Map<String, Quote> quotes = new HashMap<>();
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String reply = answer(quotes, line.split("\\|", -1));
                if (reply == null) break;
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the connection ends
        }
    }

    /** The reply to one request; null ends the connection (wrong password, unknown request). */
    private synchronized String answer(Map<String, Quote> quotes, String[] f) {
        if (f[0].equals("TRANSFER")) {
            // host|port|requestCode|countryCode|type|accountType|number|amount|notification
            Quote q = quotes.remove(f[3]);
            if (q == null) return null;
            Account account = accounts.get(q.user());
            Transaction t = new Transaction(q.user());
            transactions.put(t.id, t);
            if (!f[8].equals(q.amount())) {
                t.status = 0;
                t.remark = "The amount differs from the priced one";
            } else if (q.total() > account.balance) {
                t.status = 0;
                t.remark = "Insufficient balance";
            } else {
                account.balance -= q.total();
                boolean waits = Double.parseDouble(q.amount()) >= pendingFrom;
                t.status = waits ? 2 : 1;
                t.remark = String.format("Transfer %d of %s %s to %s %s", t.id, q.amount(), q.currency(), f[7],
                        waits ? "is pending" : "completed");
            }
            return "TRANSFER|" + t.id + "|" + t.status + "|" + t.remark;
        }
        // The other requests carry the account; the session id (f[3]) only names the login, and a
        // request with an older one is answered like the rest.
        Account account = accounts.get(f[1]);
        if (account == null || !account.password.equals(f[2])) return null;
        if (f[0].equals("BANK_LIST")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<Integer, Country> c : countries.entrySet())
                list.append(list.length() > 0 ? ";" : "").append(c.getKey()).append(',').append(c.getValue().code())
                        .append(',').append(c.getValue().name());
            return "COUNTRIES|S" + (++lastCode) + "|" + list;
        }
        if (f[0].equals("STATUS")) {
            StringBuilder list = new StringBuilder();
            for (String id : f[4].split(",")) {
                Transaction t = id.isEmpty() ? null : transactions.get(Integer.valueOf(id));
                if (t != null && t.user.equals(f[1]))
                    list.append(list.length() > 0 ? ";" : "").append(id).append(',').append(t.status).append(',').append(t.remark);
            }
            return "STATUS|" + list;
        }
        Country country = countries.get(Integer.valueOf(f[4]));
        if (f[0].equals("SERVICE_TYPE")) {
            return "BANK_INFO|" + country.currency() + "|" + String.join(";", country.services().keySet()) + "|"
                    + String.join(";", country.services().values().stream().map(v -> String.join(",", v.accountTypes())).toArray(String[]::new));
        }
        if (f[0].equals("AMOUNT")) {
            // sid|countryId|type|accountType|amount|notification
            Service service = country.services().get(f[5]);
            double amount = Double.parseDouble(f[7]);
            double fee = amount * service.feePercent() / 100;
            double sms = f[8].isEmpty() ? 0 : smsCost;
            Quote q = new Quote(f[1], f[7], country.currency(), amount + fee + sms);
            String code = "R" + (++lastCode);
            quotes.put(code, q);
            String message = String.format(Locale.ROOT, "Send %.2f %s by %s (%s) to %s: fee %.2f, SMS %.2f, total %.2f %s.",
                    amount, q.currency(), f[5], f[6], country.name(), fee, sms, q.total(), q.currency());
            return String.format(Locale.ROOT, "AMOUNT|%s|%.2f|%.2f|%s", code, q.total(), sms, message);
        }
        return null;
    }

    private record Country(String code, String currency, String name, Map<String, Service> services) {
    }

    private record Service(double feePercent, String[] accountTypes) {
    }

    private record Quote(String user, String amount, String currency, double total) {
    }

    private static final class Account {
        final String password;
        double balance;

        Account(String password, double balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    private static final class Transaction {
        final int id = ++lastId;
        final String user;
        int status;
        String remark;

        Transaction(String user) {
            this.user = user;
        }
    }
}
