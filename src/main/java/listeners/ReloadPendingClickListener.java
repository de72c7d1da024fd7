package listeners;

import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.mobilemoney.TransactionLogFragment;
import com.elvalio.mobiledialer.live_call_76786.R;

import database.CallLogManager;

/**
 * The reload button of the transaction log asks the money server for the status of the pending
 * transactions, like the reload menu item; with none it says so.
 */
public class ReloadPendingClickListener implements View.OnClickListener {
    private final TransactionLogFragment fragment;

    public ReloadPendingClickListener(TransactionLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String[] transactionids = CallLogManager.getInstance(fragment.getActivity()).getPendingTransactionIds();
        if (transactionids.length > 0 && !MoneyTransferActivity.transactionInProgress) {
            TransactionLogFragment.autoReloadPending = true;
            ((MoneyTransferActivity) fragment.getActivity()).checkTransactionStatus(transactionids);
        } else if (transactionids.length == 0) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.no_pending_item_in_list),
                    Toast.LENGTH_LONG).show();
        }
    }
}
