package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import database.CallLogManager;
import logging.AppLogger;
import com.elvalio.mobiledialer.live_call_76786.R;

/**
 * The connection to the money server (SessionState.host and port). Requests (MessageBuilder) and
 * replies are lines of UTF-8 text; fields are separated by '|', list items by ';' and the fields
 * of an item by ','. A receiving thread reads the replies; each is handled on the main thread:
 * <pre>
 * COUNTRIES|sessionId|id,code,name;...            countries (reply to the bank list request)
 * BANK_INFO|currency|type;...|account,...;...      service types, and the account types of each
 * AMOUNT|requestCode|totalCost|smsCost|message     cost of the requested transfer
 * TRANSFER|transactionId|status|remark             result of the transfer (1 success, 0 failed)
 * STATUS|transactionId,status,remark;...           statuses of pending transactions
 * </pre>
 */
final class MoneyTransferClient {
    final BankInfo bankInfo = new BankInfo();
    final Currency currency = new Currency();
    final ArrayList<TransactionStatus> statusList = new ArrayList<TransactionStatus>();
    MoneyTransferActivity activity;
    private Socket socket;

    /** Opens a new connection in place of the current one. */
    synchronized void connect() {
        close();
        try {
            final Socket s = new Socket(SessionState.host, SessionState.port);
            socket = s;
            new Thread() {
                @Override
                public void run() {
                    receive(s);
                }
            }.start();
        } catch (IOException e) {
            AppLogger.warn(e);
        }
    }

    boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    Socket getSocket() {
        return socket;
    }

    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                AppLogger.warn(e);
            }
            socket = null;
        }
    }

    private void receive(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                final String[] fields = line.split("\\|", -1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handle(fields);
                    }
                });
            }
        } catch (IOException e) {
            AppLogger.warn(e);
        }
        // Only a connection the server ended is reported; one closed here was replaced or reset.
        synchronized (this) {
            if (socket != s)
                return;
            close();
        }
        MoneyTransferActivity.TransferConnectionClosedHandler handler = new MoneyTransferActivity.TransferConnectionClosedHandler(activity);
        handler.post(new TransferConnectionClosedToast(handler));
    }

    private void handle(String[] fields) {
        AppLogger.debug("money server: %s", fields[0]);
        if (fields[0].equals("COUNTRIES")) {
            // the first country list of a session is its login
            String action = RequestSender.sessionId.length() == 0 ? "login_success_action" : "counrty_list_action";
            RequestSender.sessionId = fields[1];
            activity.countries.clear();
            for (String item : items(fields[2], ";")) {
                String[] country = item.split(",", 3);
                activity.countries.add(new MoneyTransferActivity.Country(Integer.parseInt(country[0]),
                        Integer.parseInt(country[1]), country[2]));
            }
            activity.sendBroadcast(new Intent(action));
            // the bank list was asked for by a submit without a connection: send its amount request now
            if (CountryTransferFragment.bankRequestInProgress) {
                CountryTransferFragment.bankRequestInProgress = false;
                activity.sendBroadcast(new Intent("retry_amount_request_action"));
            }
        } else if (fields[0].equals("BANK_INFO")) {
            bankInfo.currency = fields[1];
            currency.code = fields[1];
            bankInfo.serviceTypes = new ArrayList<String>(Arrays.asList(items(fields[2], ";")));
            bankInfo.accountTypes = new ArrayList<ArrayList<String>>();
            for (String accounts : items(fields[3], ";"))
                bankInfo.accountTypes.add(new ArrayList<String>(Arrays.asList(items(accounts, ","))));
            activity.sendBroadcast(new Intent("bank_list_action"));
        } else if (fields[0].equals("AMOUNT")) {
            RequestSender.requestCode = fields[1];
            MoneyTransferActivity.summary.totalCost = fields[2];
            MoneyTransferActivity.summary.smsCost = fields[3];
            MoneyTransferActivity.summary.confirmationMessage = fields[4];
            SessionState.progressDialog.dismiss();
            activity.showFragment(new TransferDialogFragment());
        } else if (fields[0].equals("TRANSFER")) {
            int status = Integer.parseInt(fields[2]);
            CallLogManager.getInstance(activity).addTransaction(Integer.parseInt(fields[1]),
                    MoneyTransferActivity.transactionInfo.transactionNumber,
                    MoneyTransferActivity.transactionInfo.amount, status);
            MoneyTransferActivity.transactionInProgress = false;
            TransferDialogFragment.progressDialog.dismiss();
            if (status == 0) {
                MoneyTransferActivity.TransferFailureHandler handler = new MoneyTransferActivity.TransferFailureHandler(activity);
                handler.post(new UpdateFailedToast(handler));
            } else {
                TransferDialogFragment.showMessageDialog((TransferDialogFragment) activity
                        .getSupportFragmentManager().findFragmentById(R.id.money_transfer_container), fields[3], true);
            }
        } else if (fields[0].equals("STATUS")) {
            statusList.clear();
            for (String item : items(fields[1], ";")) {
                String[] status = item.split(",", 3);
                statusList.add(new TransactionStatus(status[0], status[1], status[2]));
            }
            activity.sendBroadcast(new Intent("check_status_action"));
        }
    }

    private static String[] items(String list, String separator) {
        return list.length() == 0 ? new String[0] : list.split(separator, -1);
    }

    /** What the server offers for the chosen country; accountTypes.get(i) belongs to serviceTypes.get(i). */
    static final class BankInfo {
        ArrayList<String> serviceTypes = new ArrayList<String>();
        ArrayList<ArrayList<String>> accountTypes = new ArrayList<ArrayList<String>>();
        String currency = "";
    }

    static final class Currency {
        String code = "";
    }

    static final class TransactionStatus {
        final String transactionId;
        final String status;
        final String remark;

        TransactionStatus(String transactionId, String status, String remark) {
            this.transactionId = transactionId;
            this.status = status;
            this.remark = remark;
        }
    }
}
