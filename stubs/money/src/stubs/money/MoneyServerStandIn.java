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
        MoneyServerStandIn standIn = new MoneyServerStandIn(port);
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split(" ", 5);
            if (fields[0].equals("account")) standIn.account(fields[1], fields[2], Double.parseDouble(fields[3]));
            else if (fields[0].equals("country")) standIn.countries.put(Integer.valueOf(fields[1]), new Country(fields[2], fields[3], fields[4], new LinkedHashMap<>()));
            else if (fields[0].equals("service")) {
                // service <country id> <fee percent> Mobile wallet:Personal,Agent
                String[] service = line.trim().split(" ", 4)[3].split(":", 2);
                standIn.countries.get(Integer.valueOf(fields[1])).services().put(service[0], new Service(Double.parseDouble(fields[2]), service[1].split(",")));
            }
            else if (fields[0].equals("sms")) standIn.smsCost = Double.parseDouble(fields[1]);
            else if (fields[0].equals("pending")) standIn.pendingFrom = Double.parseDouble(fields[1]);
        }
        new Thread(standIn::accept, "money-server").start();
        return standIn;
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
    private synchronized String answer(Map<String, Quote> quotes, String[] fields) {
        if (fields[0].equals("TRANSFER")) {
            // host|port|requestCode|countryCode|type|accountType|number|amount|notification
            Quote quote = quotes.remove(fields[3]);
            if (quote == null) return null;
            Account account = accounts.get(quote.user());
            Transaction transaction = new Transaction(quote.user());
            transactions.put(transaction.id, transaction);
            if (!fields[8].equals(quote.amount())) {
                transaction.status = 0;
                transaction.remark = "The amount differs from the priced one";
            } else if (quote.total() > account.balance) {
                transaction.status = 0;
                transaction.remark = "Insufficient balance";
            } else {
                account.balance -= quote.total();
                boolean waits = Double.parseDouble(quote.amount()) >= pendingFrom;
                transaction.status = waits ? 2 : 1;
                transaction.remark = String.format("Transfer %d of %s %s to %s %s", transaction.id, quote.amount(), quote.currency(), fields[7],
                        waits ? "is pending" : "completed");
            }
            return "TRANSFER|" + transaction.id + "|" + transaction.status + "|" + transaction.remark;
        }
        // The other requests carry the account; the session id (fields[3]) only names the login, and
        // a request with an older one is answered like the rest.
        Account account = accounts.get(fields[1]);
        if (account == null || !account.password.equals(fields[2])) return null;
        if (fields[0].equals("BANK_LIST")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<Integer, Country> c : countries.entrySet())
                list.append(list.length() > 0 ? ";" : "").append(c.getKey()).append(',').append(c.getValue().code())
                        .append(',').append(c.getValue().name());
            return "COUNTRIES|S" + (++lastCode) + "|" + list;
        }
        if (fields[0].equals("STATUS")) {
            StringBuilder list = new StringBuilder();
            for (String id : fields[4].split(",")) {
                Transaction t = id.isEmpty() ? null : transactions.get(Integer.valueOf(id));
                if (t != null && t.user.equals(fields[1]))
                    list.append(list.length() > 0 ? ";" : "").append(id).append(',').append(t.status).append(',').append(t.remark);
            }
            return "STATUS|" + list;
        }
        Country country = countries.get(Integer.valueOf(fields[4]));
        if (fields[0].equals("SERVICE_TYPE")) {
            return "BANK_INFO|" + country.currency() + "|" + String.join(";", country.services().keySet()) + "|"
                    + String.join(";", country.services().values().stream().map(v -> String.join(",", v.accountTypes())).toArray(String[]::new));
        }
        if (fields[0].equals("AMOUNT")) {
            // sid|countryId|type|accountType|amount|notification
            Service service = country.services().get(fields[5]);
            double amount = Double.parseDouble(fields[7]);
            double fee = amount * service.feePercent() / 100;
            double sms = fields[8].isEmpty() ? 0 : smsCost;
            Quote quote = new Quote(fields[1], fields[7], country.currency(), amount + fee + sms);
            String code = "R" + (++lastCode);
            quotes.put(code, quote);
            String message = String.format(Locale.ROOT, "Send %.2f %s by %s (%s) to %s: fee %.2f, SMS %.2f, total %.2f %s.",
                    amount, quote.currency(), fields[5], fields[6], country.name(), fee, sms, quote.total(), quote.currency());
            return String.format(Locale.ROOT, "AMOUNT|%s|%.2f|%.2f|%s", code, quote.total(), sms, message);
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
