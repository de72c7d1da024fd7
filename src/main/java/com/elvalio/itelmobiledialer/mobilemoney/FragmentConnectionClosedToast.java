/*
 * Runnable that shows a short connection-closed toast in the activity hosting the TransferTask's
 * fragment; getActivity() is called only when run executes.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.live_call_76786.R;

final class FragmentConnectionClosedToast implements Runnable {
    final TransferDialogFragment.TransferTask owner;

    FragmentConnectionClosedToast(TransferDialogFragment.TransferTask transferTask) {
        owner = transferTask;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.fragment.getActivity(), R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
