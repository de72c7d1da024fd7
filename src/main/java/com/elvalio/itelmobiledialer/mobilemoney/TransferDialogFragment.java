/*
 * Shows a read-only confirmation page for a pending money transfer and sends the transfer request
 * once the user confirms. onCreateView fills the page from the static
 * MoneyTransferActivity.transactionInfo and summary, finds the country name in the activity's
 * country list, and builds a password dialog whose OK button goes to PasswordConfirmClickListener.
 * TransferTask reads the same static data on a worker thread and writes a transfer request to the
 * client's socket. If the client is disconnected, it dismisses the session progress dialog and
 * posts a toast through the fragment's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.live_call_76786.R;

import protocol.MessageBuilder;

public class TransferDialogFragment extends Fragment {
    public static ProgressDialog progressDialog;
    private TextView countryName;
    private TextView transactionType;
    private TextView accountType;
    private TextView transactionNumber;
    private TextView amount;
    private TextView totalCost;
    private TextView smsCost;
    private LinearLayout smsCostHolder;
    private TextView notificationNumber;
    private LinearLayout notificationNumberHolder;
    private TextView confirmationMessageHolder;

    Handler handler;
    Dialog passwordDialog;
    TextView errorMessageHolder;
    EditText confirmationPassword;
    private AlertDialog.Builder alertDialogBuilder;

    private TextView amountLabel;

    /**
     * Builds the request from MoneyTransferActivity.transactionInfo when doInBackground runs, so
     * the values sent are the ones held at that moment, not at construction.
     */
    final class TransferTask extends AsyncTask<Void, Void, Void> {
        final TransferDialogFragment fragment = TransferDialogFragment.this;
        @Override
        protected final Void doInBackground(Void... params) {
            // The connection is checked on the worker thread just before sending. The request
            // carries the SessionState host and port and the shared RequestSender.requestCode.
            if (MoneyTransferActivity.transferClient.isConnected()) {
                RequestSender.send(
                        MoneyTransferActivity.transferClient.getSocket(),
                        MessageBuilder.buildTransferRequest(
                                SessionState.host,
                                SessionState.port,
                                RequestSender.requestCode,
                                MoneyTransferActivity.transactionInfo.countryCode,
                                MoneyTransferActivity.transactionInfo.transactionType,
                                MoneyTransferActivity.transactionInfo.accountType,
                                MoneyTransferActivity.transactionInfo.transactionNumber,
                                MoneyTransferActivity.transactionInfo.amount,
                                MoneyTransferActivity.transactionInfo.notificationNumber
                        )
                );
            } else {
                SessionState.progressDialog.dismiss();
                // The toast goes through the handler created in onCreateView, which is bound to
                // the UI thread, because doInBackground does not run on that thread.
                handler.post(new FragmentConnectionClosedToast(this));
            }
            return null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance){
        View page = layoutInflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);

        // Created here so it is bound to the UI thread's looper. TransferTask needs
        // onCreateView to have run first, or the handler is null.
        handler = new Handler();

        countryName                     = (TextView) page.findViewById(R.id.country_name);
        confirmationMessageHolder       = (TextView) page.findViewById(R.id.money_transfer_confirmation_message_holder);
        transactionType                 = (TextView) page.findViewById(R.id.transaction_type);
        accountType                     = (TextView) page.findViewById(R.id.account_type);
        transactionNumber               = (TextView) page.findViewById(R.id.transaction_number);
        amount                          = (TextView) page.findViewById(R.id.amount);
        totalCost                       = (TextView) page.findViewById(R.id.total_cost);
        smsCost                         = (TextView) page.findViewById(R.id.sms_cost);
        smsCostHolder                   = (LinearLayout) page.findViewById(R.id.sms_cost_holder);
        notificationNumber              = (TextView) page.findViewById(R.id.notification_number);
        notificationNumberHolder        = (LinearLayout) page.findViewById(R.id.notification_number_holder);

        Button confirmButton = (Button) page.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ShowTransferDialogClickListener(this));

        Button backButton = (Button) page.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackButtonListener(this));


        // initializing password verification dialog ----------------

        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        // Built on each view creation and only shown later. The findViewById calls below work
        // because setContentView has already installed the inflated layout.
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        // The user can close this dialog with the back key or an outside tap without confirming.
        passwordDialog.setCancelable(true);
        passwordDialog.setCanceledOnTouchOutside(true);

        errorMessageHolder      = (TextView) passwordDialog.findViewById(R.id.error_message_holder);
        confirmationPassword    = (EditText) passwordDialog.findViewById(R.id.confirmation_password);

        Button okButton = (Button) passwordDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new PasswordConfirmClickListener(this));

        amountLabel = (TextView) page.findViewById(R.id.amount_label);

        // Values are copied from the shared static objects only when the view is created. They
        // must be filled before then, and the page does not refresh later.
        transactionType.setText(MoneyTransferActivity.transactionInfo.transactionType);
        accountType.setText(MoneyTransferActivity.transactionInfo.accountType);
        transactionNumber.setText(MoneyTransferActivity.transactionInfo.transactionNumber);
        amount.setText(MoneyTransferActivity.transactionInfo.amount);
        totalCost.setText(MoneyTransferActivity.summary.totalCost);

        // A non-empty notification number shows both the number row and the SMS cost row; an empty
        // one hides both.
        if(MoneyTransferActivity.transactionInfo.notificationNumber.length() > 0){
            notificationNumber.setText(MoneyTransferActivity.transactionInfo.notificationNumber);
            smsCost.setText(MoneyTransferActivity.summary.smsCost);
        } else {
            notificationNumberHolder.setVisibility(View.GONE);
            smsCostHolder.setVisibility(View.GONE);
        }

        confirmationMessageHolder.setText(MoneyTransferActivity.summary.confirmationMessage);

        // look up the country name for the selected country code
        String code = MoneyTransferActivity.transactionInfo.countryCode;
        String cnName = "";
        int counter = 0;

        // Linear search of the activity's country list. Each code is turned into text with "" +
        // and compared by that text; for example, a code 44 becomes "44". If nothing matches,
        // cnName keeps its initial value and the country field shows nothing.
        while (counter < ((MoneyTransferActivity) getActivity()).countries.size()) {
            String tempCode = "" + ((MoneyTransferActivity) getActivity()).countries.get(counter).getCode();
            if(tempCode.equals(code)) {
                cnName = ((MoneyTransferActivity) getActivity()).countries.get(counter).getName();
                break;
            }
            counter++;
        }

        countryName.setText(cnName);

        // Label text plus the client's currency code in brackets; for example, "Amount" and code
        // "ABC" give "Amount (ABC)".
        amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.transferClient.currency.code));

        return page;
    }

    /**
     * Stores the new builder on the fragment and shows it at once. Because setCancelable is false,
     * the back key cannot close the alert; only the positive button can, and its DialogOkListener
     * receives the shouldFinish flag.
     */
    static void showMessageDialog(TransferDialogFragment transferDialogFragment, String message, boolean shouldFinish){

        transferDialogFragment.alertDialogBuilder = new AlertDialog.Builder(transferDialogFragment.getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogOkListener(transferDialogFragment, shouldFinish));

        transferDialogFragment.alertDialogBuilder.setCancelable(false);
        transferDialogFragment.alertDialogBuilder.show();
    }
}
