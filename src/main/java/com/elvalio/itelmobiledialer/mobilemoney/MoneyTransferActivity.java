package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import protocol.MessageBuilder;

/**
 * Mobile money screen. It opens on the transaction log; a new transfer goes through the input
 * form (CountryTransferFragment) and the confirmation page (TransferDialogFragment). The
 * connection to the money server and the pending transaction are shared through static fields.
 */
public class MoneyTransferActivity extends BaseActivity {
    static final MoneyTransferClient transferClient = new MoneyTransferClient();
    static final TransactionInfo transactionInfo = new TransactionInfo();
    static final AccountDetails accountDetails = new AccountDetails();
    static final Summary summary = new Summary();
    /** Set while a transfer waits for its result; pending-status checks are skipped meanwhile. */
    public static boolean transactionInProgress = false;

    /** Countries of the money server, from its country list. */
    final ArrayList<Country> countries = new ArrayList<Country>();
    // spinner positions of the input form, restored when coming back from the confirmation page
    int countryPosition;
    int transactionTypePosition;
    int accountTypePosition;
    /** The page the input form is opened from: "MoneyTransferReportFragment" or "MoneyTransferConfirmFragment". */
    String previousFragment = "";
    /** A number the screen was opened for (extra "number"); empty when none. */
    String requestedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer);
        String number = getIntent().getStringExtra("number");
        requestedNumber = number == null ? "" : number;
        SessionState.getInstance(this).reset();
        transferClient.activity = this;
        showFragment(new TransactionLogFragment());
    }

    @Override
    protected void onDestroy() {
        SessionState.getInstance(this).reset();
        super.onDestroy();
    }

    void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.money_transfer_container, fragment).commit();
    }

    /**
     * Starts a new session for the input form: connects again and asks for the country list
     * (answered with login_success_action). An unreachable server is shown as an alert.
     */
    void login() {
        SessionState.getInstance(this).reset();
        new Thread() {
            @Override
            public void run() {
                transferClient.connect();
                if (transferClient.isConnected()) {
                    RequestSender.requestBankList(transferClient.getSocket(), SessionState.username, SessionState.password);
                } else {
                    ConnectionClosedHandler handler = new ConnectionClosedHandler(MoneyTransferActivity.this);
                    handler.post(new ConnectionClosedAlertRunnable(handler));
                }
            }
        }.start();
    }

    /**
     * Asks the server for the status of the given transactions. The answer comes as
     * check_status_action; the status dialog stays until then.
     */
    public void checkTransactionStatus(final String[] transactionIds) {
        SessionState.statusDialog = ProgressDialog.show(this, getString(R.string.getting_data),
                getString(R.string.please_wait), true, true);
        new Thread() {
            @Override
            public void run() {
                if (!transferClient.isConnected())
                    transferClient.connect();
                if (transferClient.isConnected()) {
                    RequestSender.send(transferClient.getSocket(), MessageBuilder.buildStatusRequest(
                            SessionState.username, SessionState.password, RequestSender.sessionId, transactionIds));
                } else {
                    SessionState.statusDialog.dismiss();
                    LogConnectionClosedHandler handler = new LogConnectionClosedHandler(MoneyTransferActivity.this);
                    handler.post(new LogConnectionClosedToast(handler));
                }
            }
        }.start();
    }

    static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** A country of the money server: id (the service type request's id), dial code and name. */
    static final class Country {
        private final int id;
        private final int code;
        private final String name;

        Country(int id, int code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }

        int getId() {
            return id;
        }

        int getCode() {
            return code;
        }

        String getName() {
            return name;
        }
    }

    /** The pending transaction, filled from the input form. */
    static final class TransactionInfo {
        String countryCode = "";
        String serviceTypeId = "";
        String transactionType = "";
        String accountType = "";
        String transactionNumber = "";
        String amount = "";
        String notificationNumber = "";
    }

    static final class AccountDetails {
        String accountName = "";
        String accountNumber = "";
        String accountInfo = "";
    }

    /** The server's answer to the amount request, shown on the confirmation page. */
    static final class Summary {
        String totalCost = "";
        String smsCost = "";
        String confirmationMessage = "";
    }

    /** A handler on the main thread that keeps the money screen its messages act on. */
    static class ActivityHandler extends Handler {
        final MoneyTransferActivity activity;

        ActivityHandler(MoneyTransferActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }
    }

    /** Runs the login's connection-closed alert. */
    static final class ConnectionClosedHandler extends ActivityHandler {
        ConnectionClosedHandler(MoneyTransferActivity activity) {
            super(activity);
        }
    }

    /** Runs the toast of a connection the server closed. */
    static final class TransferConnectionClosedHandler extends ActivityHandler {
        TransferConnectionClosedHandler(MoneyTransferActivity activity) {
            super(activity);
        }
    }

    /** Runs the toast of a status check that found no connection. */
    static final class LogConnectionClosedHandler extends ActivityHandler {
        LogConnectionClosedHandler(MoneyTransferActivity activity) {
            super(activity);
        }
    }

    /** Runs the toast of a failed transfer. */
    static final class TransferFailureHandler extends ActivityHandler {
        TransferFailureHandler(MoneyTransferActivity activity) {
            super(activity);
        }
    }
}
