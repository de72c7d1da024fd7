/*
 * Collects a money transfer's country, transaction type, account type, amount and phone numbers,
 * and sends requests over the socket of MoneyTransferActivity.transferClient. Server answers come
 * back as broadcasts. A country list broadcast refills the country spinner and may start
 * ServiceTypeTask. A bank list broadcast fills transaction types from bankInfo and, through
 * selectServiceType, the account types for the chosen type. AmountRequestTask copies the form into
 * MoneyTransferActivity.transactionInfo, sends the amount request and saves the spinner positions
 * on the activity so that a return from the confirm screen can restore them. The tasks and the
 * receiver share one progress dialog held in SessionState, and each closes the open dialog before
 * showing a new one.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import logging.AppLogger;
import protocol.MessageBuilder;
import com.elvalio.itelmobiledialer.util.PickedContactHelper;
import com.elvalio.mobiledialer.live_call_76786.R;

public class CountryTransferFragment extends Fragment
{
    // set once a bank list request was sent; the amount request then keeps the open progress dialog
    public static volatile boolean bankRequestInProgress = false;
    EditText amountField;
    EditText notificationNumberField;
    EditText transactionNumberField;
    /**
     * fillTransferData and AmountRequestTask send these strings, not the text of the two number
     * fields; onResume clears them when the report screen was the previous one.
     */
    String notificationNumber = "";
    String transactionNumber = "";
    Spinner transactionTypeSpinner;
    private TextView amountLabel;
    private Spinner accountTypeSpinner;
    private ArrayAdapter<String> transactionTypeAdapter;
    private ArrayAdapter<String> accountTypeAdapter;
    private ArrayAdapter<String> countryAdapter;
    private Spinner countrySpinner;
    ArrayList<String> countryNames;

    private ArrayList<String> accountTypeNames;
    private ArrayList<Integer> accountTypeIds;

    private Handler handler;
    /**
     * Holds the id of the country picked in requestServiceType. ServiceTypeTask sends its request
     * only when this is above zero, and the value also goes into the amount request as text.
     */
    private int serviceTypeId = 0;

    /**
     * The country list broadcast uses this both as the spinner position to reselect and as the
     * index passed to requestServiceType.
     */
    int countryPosition;
    /**
     * Handles four broadcast actions. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppLogger.debug("InputFragment BroadcastReceived for action  :  %s", intent.getAction());
            if (intent.getAction().equals("bank_list_action"))
            {
                // These are the client's own bankInfo lists, assigned by reference, so later reads
                // see whatever the client last stored there.
                serviceTypeNames = MoneyTransferActivity.transferClient.bankInfo.serviceTypes;
                serviceTypeAccounts = MoneyTransferActivity.transferClient.bankInfo.accountTypes;
                CountryTransferFragment.this.populateTransactionTypes();
                amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.transferClient.bankInfo.currency));
                // The bank list answer ends the wait that BankListTask started, or that
                // AmountRequestTask kept open while bankRequestInProgress was set, so the shared
                // dialog is closed here.
                if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
                    SessionState.progressDialog.dismiss();
            }
            else if (intent.getAction().equals("counrty_list_action"))
            {
                populateCountries(countryPosition);
                countryAdapter.notifyDataSetChanged();
                // The flag is cleared after the call, not before. The new ServiceTypeTask sets it
                // to true in onPreExecute, which execute runs at once on this thread. Clearing it
                // first would leave it true, and the next country list broadcast would request
                // again.
                if (pendingCountrySelect) {
                    CountryTransferFragment.requestServiceType(CountryTransferFragment.this, countryPosition);
                    pendingCountrySelect = false;
                }
            }
            else if (intent.getAction().equals("login_success_action"))
            {
                // After login the first country is selected, unless returning from confirm makes
                // populateCountries use the saved position.
                populateCountries(0);
                countryAdapter.notifyDataSetChanged();
            }
            else if (intent.getAction().equals("retry_amount_request_action"))
            {
                // A retry closes the current dialog first. The new task's onPreExecute then shows
                // a fresh one, unless bankRequestInProgress is set.
                if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
                    SessionState.progressDialog.dismiss();
                new AmountRequestTask().execute();
            }
        }
    };
    boolean fragmentActive;
    private ArrayList<ArrayList<String>> serviceTypeAccounts;
    ArrayList<String> transactionTypeNames;
    ArrayList<String> serviceTypeNames;
    LinearLayout accountNumberHolder;
    int amountCheck;
    String sourceFragment;
    String amountText = "";
    boolean returningFromConfirm = false;
    boolean pendingCountrySelect = false;

    /**
     * position must be a valid index into the activity's countries. populateCountries builds the
     * spinner in the same order, so a spinner position maps straight to a country. ServiceTypeTask
     * is an inner class, so it is built on the given fragment instance.
     */
    static void requestServiceType(CountryTransferFragment fragment, int position) {
        fragment.serviceTypeId = ((MoneyTransferActivity)fragment.getActivity()).countries.get(position).getId();
        fragment.new ServiceTypeTask().execute();
    }

    /**
     * The shared transactionInfo is changed only when both spinners have a selection. Otherwise it
     * keeps its old values, which AmountRequestTask has just blanked.
     */
    static void fillTransferData(CountryTransferFragment fragment) {
        {
            if (fragment.transactionTypeSpinner.getSelectedItem() != null && fragment.accountTypeSpinner.getSelectedItem() != null) {
                // The int id becomes text by concatenation; for example 7 gives "7".
                MoneyTransferActivity.transactionInfo.serviceTypeId = fragment.serviceTypeId + "";
                MoneyTransferActivity.transactionInfo.accountType = fragment.accountTypeSpinner.getSelectedItem().toString();
                MoneyTransferActivity.transactionInfo.transactionType = fragment.transactionTypeSpinner.getSelectedItem().toString();
                MoneyTransferActivity.transactionInfo.amount = fragment.amountField.getText().toString();
                MoneyTransferActivity.transactionInfo.transactionNumber = fragment.transactionNumber;
                MoneyTransferActivity.transactionInfo.notificationNumber = fragment.notificationNumber;
            }
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("bank_list_action");
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("retry_amount_request_action");
        // Registered on every call to onResume. onPause unregisters and ignores the IllegalArgumentException
        // that unregisterReceiver throws for a receiver that is not registered.
        getActivity().registerReceiver(actionReceiver, filter);
        // fragmentActive is true here only if onCreate has run since the last onStop. In that case the lists
        // are refilled and the source screen decides what else happens. After onStop only the flag is
        // set again.
        if (fragmentActive)
        {
            // Coming back from confirm, populateCountries uses the activity's saved
            // countryPosition instead of this 0.
            populateCountries(0);
            if (sourceFragment.equals("MoneyTransferReportFragment"))
            {
                // Coming from the report screen starts a new transfer, so the stored values and
                // the visible fields are all emptied.
                serviceTypeId = 0;
                transactionNumber = "";
                amountText = "";
                notificationNumber = "";
                transactionNumberField.setText("");
                amountField.setText("");
                notificationNumberField.setText("");
            }
            else if (sourceFragment.equals("MoneyTransferConfirmFragment")) {
                // Coming from confirm, the transaction and account spinners are rebuilt from
                // bankInfo and set back to the positions saved by AmountRequestTask.
                populateTransactionTypes();
            }
        }
        else
            fragmentActive = true;
    }
    /**
     * Shows msg with one positive button whose click goes to a DialogOkListener built for this
     * fragment.
     */
    static void showMessageDialog(final CountryTransferFragment fragment, String msg) {
        new AlertDialog.Builder(fragment.getActivity()).setMessage(msg).setPositiveButton(android.R.string.yes, new DialogOkListener(fragment)).show();
    }
    /**
     * bankInfo.serviceTypes and bankInfo.accountTypes are parallel lists: the account names for
     * the service type at index i are accountTypes.get(i). For example, serviceTypes
     * ["Cash","Bank"] with accountTypes [["A","B"],["C"]] and "Bank" gives index 1 and the account
     * list ["C"].
     */
    final void selectServiceType(String serviceType)
    {
        accountTypeNames.clear();
        accountTypeIds.clear();
        serviceTypeNames = MoneyTransferActivity.transferClient.bankInfo.serviceTypes;
        serviceTypeAccounts = MoneyTransferActivity.transferClient.bankInfo.accountTypes;
        int  selectedIdx = -1;
        // The first exact, case-sensitive match wins; a name not found leaves the account list
        // empty after the toast.
        for (int i = 0; i < serviceTypeNames.size(); i++)
        {
            if (serviceTypeNames.get(i).equals(serviceType))
            {
                selectedIdx = i;
                break;
            }
        }
        if (selectedIdx == -1)
            Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
        else
        {
            // When accountTypes is not empty it needs an entry at selectedIdx, or get throws
            // IndexOutOfBoundsException.
            if (serviceTypeAccounts != null && serviceTypeAccounts.size() > 0)
            {
                ArrayList<String> typeAccounts = serviceTypeAccounts.get(selectedIdx);
                if (typeAccounts.size() > 0)
                {
                    for (int i = 0; i < typeAccounts.size(); i++)
                        accountTypeNames.add(typeAccounts.get(i));
                }
            }
            accountTypeAdapter.notifyDataSetChanged();
            // A restored position outside the refilled account list starts at the first entry.
            int restored = ((MoneyTransferActivity)getActivity()).accountTypePosition;
            int idx = returningFromConfirm && restored < accountTypeNames.size() ? restored : 0;
            accountTypeSpinner.setSelection(idx);
        }
    }
    /**
     * The names are copied in the activity's order and into the same list the adapter wraps, so
     * spinner positions stay equal to indexes into the activity's countries.
     */
    private void populateCountries(int position) {
        countryNames.clear();
        for (int i=0;i<((MoneyTransferActivity)getActivity()).countries.size();i++)
            countryNames.add(((MoneyTransferActivity)getActivity()).countries.get(i).getName());
        countryAdapter.notifyDataSetChanged();
        // position is used only when not returning from confirm. The login broadcast passes 0, and
        // the country list broadcast passes countryPosition.
        int idx = returningFromConfirm ? ((MoneyTransferActivity)getActivity()).countryPosition : position;
        countrySpinner.setSelection(idx);
    }
    /**
     * Rebuilds the transaction types from bankInfo and empties the account types, which are filled
     * again only for the type selected at the end.
     */
    private void populateTransactionTypes()
    {
        transactionTypeNames.clear();
        accountTypeNames.clear();
        accountTypeIds.clear();
        serviceTypeNames = MoneyTransferActivity.transferClient.bankInfo.serviceTypes;
        if (serviceTypeNames != null && serviceTypeNames.size() > 0)
        {
            for (int i = 0; i < serviceTypeNames.size(); i++)
                transactionTypeNames.add(serviceTypeNames.get(i));
        }
        transactionTypeAdapter.notifyDataSetChanged();
        accountTypeAdapter.notifyDataSetChanged();
        // A saved position is kept only when it still fits. For example, a saved 3 with two
        // service types falls back to 0.
        int restored = ((MoneyTransferActivity)getActivity()).transactionTypePosition;
        int idx = returningFromConfirm && restored < transactionTypeNames.size() ? restored : 0;
        transactionTypeSpinner.setSelection(idx);
        // The account list is then rebuilt for the selected transaction type; with no service
        // types it stays empty.
        if (idx < transactionTypeNames.size())
            selectServiceType(serviceTypeNames.get(idx));
    }
    /**
     * Results other than RESULT_OK are ignored. The request code tells which field the picked
     * contact fills.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            // contact picked for the transaction number
            if (reqCode == 12321)
            {
                String ph = PickedContactHelper.getInstance().getPhoneNumber(getActivity().getApplicationContext(), data.getData());
                if (ph == null)
                    return;
                // Every non-digit is removed; for example "+1 (555) 010-2000" becomes
                // "15550102000". A null number returns early and leaves the field as it was.
                ph = ph.replaceAll("\\D","");
                transactionNumberField.setText(ph);
            }
            // contact picked for the notification number
            else if (reqCode == 12323)
            {
                String ph = PickedContactHelper.getInstance().getPhoneNumber(getActivity().getApplicationContext(), data.getData());
                if (ph == null)
                    return;
                ph = ph.replaceAll("\\D","");
                notificationNumberField.setText(ph);
            }
        }
    }
    /**
     * Runs before the first onResume. It sets fragmentActive, so that onResume refills the lists
     * and reads the previous screen's name saved here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fragmentActive = true;
        sourceFragment = ((MoneyTransferActivity) getActivity()).previousFragment;
        // The constant goes first in the equals call, so a null previousFragment simply gives
        // false.
        returningFromConfirm = ("MoneyTransferConfirmFragment".equals(sourceFragment));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.money_transfer_input_layout, parent, false);
        // The adapters below wrap these exact list objects. Later code only clears and adds to
        // them, then calls notifyDataSetChanged, so they must never be swapped for new lists.
        // serviceTypeNames and serviceTypeAccounts back no adapter and are later replaced by
        // bankInfo's lists.
        countryNames = new ArrayList<String>();
        transactionTypeNames = new ArrayList<String>();
        accountTypeNames = new ArrayList<String>();
        accountTypeIds = new ArrayList<Integer>();
        serviceTypeNames = new ArrayList<String>();
        serviceTypeAccounts = new ArrayList<ArrayList<String>>();

        ScrollView inputLayoutHolder = (ScrollView) v.findViewById(R.id.input_holder);
        accountNumberHolder = (LinearLayout) v.findViewById(R.id.account_number_holder);
        LinearLayout notificationNumberHolder = (LinearLayout) v.findViewById(R.id.notification_number_holder);
        ((ImageButton)v.findViewById(R.id.contact_picker)).setOnClickListener(new ContactPickerClickListener(this));
        ((ImageButton)v.findViewById(R.id.notification_contact_picker)).setOnClickListener(new NotificationContactPickerClickListener(this));

        amountLabel = (TextView)v.findViewById(R.id.amount_label);
        transactionNumberField = (EditText)v.findViewById(R.id.transaction_number);
        amountField = (EditText)v.findViewById(R.id.amount);
        notificationNumberField = (EditText)v.findViewById(R.id.notification_number);
        countrySpinner = (Spinner)v.findViewById(R.id.country_name);
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        // Each spinner shows one of the name lists created above; the listeners receive this
        // fragment so they can reach its fields and static helpers.
        countryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);

        transactionTypeSpinner = (Spinner)v.findViewById(R.id.transaction_type);

        transactionTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, transactionTypeNames);
        transactionTypeSpinner.setAdapter(transactionTypeAdapter);
        accountTypeSpinner = (Spinner)v.findViewById(R.id.account_type);

        accountTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, accountTypeNames);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectedListener(this));
        ((Button)v.findViewById(R.id.submit_button)).setOnClickListener(new SendClickListener(this));
        return v;
    }

    @Override
    public void onPause()  {
        super.onPause();
        try {
            getActivity().unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException ex) {}
    }

    @Override
    public void onStop()
    {
        super.onStop();
        fragmentActive = false;
    }
    /**
     * Sends the service type request for serviceTypeId. The answer is not read here; this task
     * returns null when it sent the request or had nothing to send, and "NOT_CONNECTED" when a
     * connection could not be made.
     */
    private final class ServiceTypeTask extends AsyncTask<Void,Void,String>
    {

        @Override
        protected String doInBackground(Void[] params)
        {
            // This task connects only when the client is not already connected, then checks the
            // connection again before sending.
            if (!MoneyTransferActivity.transferClient.isConnected())
            {
                AppLogger.info("not connected");
                MoneyTransferActivity.transferClient.connect();
            }
            String result = null;
            if (MoneyTransferActivity.transferClient.isConnected())
            {
                // An id of 0, the starting value and the value after a report-screen reset, sends
                // nothing.
                if (serviceTypeId > 0)
                {
                    AppLogger.info("requesting.. %s", serviceTypeId);
                    AppLogger.info("sendServiceTypeRequest:");
                    RequestSender.send(MoneyTransferActivity.transferClient.getSocket(), MessageBuilder.buildServiceTypeRequest(
                            SessionState.username, SessionState.password, RequestSender.sessionId, serviceTypeId + ""));
                }
            }
            else
            {
                SessionState.progressDialog.dismiss();
                result = "NOT_CONNECTED";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the dialog can be closed and the alert
            // shown here.
            if (result != null && result.equals("NOT_CONNECTED"))
            {
                if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
                    SessionState.progressDialog.dismiss();
                showMessageDialog(CountryTransferFragment.this, getString(R.string.connection_closed_alert));
            }
        }

        /**
         * Replaces any open progress dialog with a new cancelable one, and marks a country
         * selection as pending for the next country list broadcast.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
                SessionState.progressDialog.dismiss();
            SessionState.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
            SessionState.progressDialog.setCancelable(true);
            pendingCountrySelect = true;
        }
    }
    /**
     * Unlike ServiceTypeTask, this task calls connect on every run before checking the connection.
     */
    final class BankListTask extends AsyncTask<Void,Void,String>
    {

        @Override
        protected String doInBackground(Void[] params)
        {
            MoneyTransferActivity.transferClient.connect();
            String result = null;
            if (!MoneyTransferActivity.transferClient.isConnected())
                result = "NOT_CONNECTED";
            else
            {
                // The flag is set before the request is sent, so an AmountRequestTask started
                // while the bank answer is awaited keeps the dialog already shown.
                bankRequestInProgress = true;
                RequestSender.requestBankList(MoneyTransferActivity.transferClient.getSocket(), SessionState.username, SessionState.password);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if ("NOT_CONNECTED".equals(result))
            {
                if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
                    SessionState.progressDialog.dismiss();
                showMessageDialog(CountryTransferFragment.this, getString(R.string.connection_closed_alert));
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
                SessionState.progressDialog.dismiss();
            SessionState.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
            SessionState.progressDialog.setCancelable(true);
        }
    }
    /**
     * Sends the amount request for the current form. This task never connects by itself: when the
     * client is disconnected it returns "NOT_CONNECTED", and onPostExecute shows the alert.
     */
    final class AmountRequestTask extends AsyncTask<Void,Void,String>
    {

        @Override
        protected String doInBackground(Void[] params)
        {
            String result = null;
            if (!MoneyTransferActivity.transferClient.isConnected())
                result = "NOT_CONNECTED";
            else
            {
                if (MoneyTransferActivity.transferClient.isConnected())
                {
                    // Account details and transaction data from an earlier transfer are blanked
                    // first, so nothing stale is kept when fillTransferData finds an empty
                    // spinner.
                    if (MoneyTransferActivity.accountDetails != null)
                    {
                        MoneyTransferActivity.accountDetails.accountName = "";
                        MoneyTransferActivity.accountDetails.accountNumber = "";
                        MoneyTransferActivity.accountDetails.accountInfo = "";
                    }
                    if (MoneyTransferActivity.transactionInfo != null)
                    {
                        MoneyTransferActivity.transactionInfo.serviceTypeId = "";
                        MoneyTransferActivity.transactionInfo.transactionType = "";
                        MoneyTransferActivity.transactionInfo.accountType = "";
                        MoneyTransferActivity.transactionInfo.transactionNumber = "";
                        MoneyTransferActivity.transactionInfo.amount = "";
                        MoneyTransferActivity.transactionInfo.notificationNumber = "";
                        // Refills transactionInfo from the form just after the blanking above, so
                        // it matches the request sent below.
                        fillTransferData(CountryTransferFragment.this);
                    }
                    if (transactionTypeSpinner.getSelectedItem() != null && accountTypeSpinner.getSelectedItem() != null) {
                        AppLogger.info("sendAmountRequest:  %s", RequestSender.sessionId);
                        // A null notification number is sent as an empty string.
                        if (notificationNumber != null) {
                            RequestSender.send
                                    (MoneyTransferActivity.transferClient.getSocket(), MessageBuilder.buildAmountRequest
                                            (SessionState.username, SessionState.password, RequestSender.sessionId, serviceTypeId + "",transactionTypeSpinner.getSelectedItem().toString(), accountTypeSpinner.getSelectedItem().toString(), amountField.getText().toString(), notificationNumber));
                        } else {
                            RequestSender.send
                                    (MoneyTransferActivity.transferClient.getSocket(), MessageBuilder.buildAmountRequest
                                            (SessionState.username, SessionState.password, RequestSender.sessionId, serviceTypeId + "",transactionTypeSpinner.getSelectedItem().toString(), accountTypeSpinner.getSelectedItem().toString(), amountField.getText().toString(), ""));
                        }
                    }
                }
                else
                {
                    SessionState.progressDialog.dismiss();
                    // doInBackground runs on a worker thread, so the Toast is posted through the
                    // Handler made in onResume, which runs on the main thread.
                    handler.post(new Runnable() {
                        public void run()
                            {
                            Toast.makeText(getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            return result;
            }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if ("NOT_CONNECTED".equals(result))
            {
                if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
                    SessionState.progressDialog.dismiss();
                showMessageDialog(CountryTransferFragment.this, getString(R.string.connection_closed_alert));
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (SessionState.progressDialog != null && SessionState.progressDialog.isShowing())
            {
                if (!bankRequestInProgress)
                {
                    SessionState.progressDialog.dismiss();
                }
            }
            // With a bank request in progress the open dialog stays up and no new one is shown;
            // the bank list broadcast closes it later. The three spinner positions are then saved
            // on the activity for a later return from the confirm screen.
            if (!bankRequestInProgress) {
                SessionState.progressDialog = ProgressDialog.show
                        (getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
                SessionState.progressDialog.setCancelable(true);
            }
            ((MoneyTransferActivity)getActivity()).countryPosition = countrySpinner.getSelectedItemPosition();
            ((MoneyTransferActivity)getActivity()).transactionTypePosition = transactionTypeSpinner.getSelectedItemPosition();
            ((MoneyTransferActivity)getActivity()).accountTypePosition = accountTypeSpinner.getSelectedItemPosition();
        }
    }
}
