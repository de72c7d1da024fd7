/*
 * Shows the money-transfer history as a sectioned list and keeps the status of pending transfers
 * current. onCreateView builds the view and starts loader 0, whose TransactionLogLoader cursor
 * reaches onLoadFinished and is wrapped in a TransactionLogAdapter of header and transaction rows.
 * Status checks start from onActivityCreated or the reload menu item through
 * MoneyTransferActivity.checkTransactionStatus. The answer arrives as a "check_status_action"
 * broadcast, handled only while the fragment is resumed, which writes each status to
 * CallLogManager and posts a RefreshPendingRunnable. The static autoReloadPending flag marks a
 * check in flight, and MoneyTransferActivity.transactionInProgress blocks starting one.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import adapter.SectionedCursorAdapter;
import contacts.ContactCache;
import database.CallLogManager;
import listeners.ReloadPendingClickListener;
import logging.AppLogger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Uses the raw LoaderCallbacks type, so loader data arrives as Object and is cast to Cursor in
 * onLoadFinished.
 */
public class TransactionLogFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    ListView transactionList;
    /**
     * Static, so all instances share it. It is set true when this fragment starts a status check
     * and false once the status broadcast is handled.
     */
    public static boolean autoReloadPending;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        View transactionLayoutView = inflater.inflate(R.layout.money_transfer_log,
                container, false);
        ImageView backgroundImageView =
                (ImageView) transactionLayoutView.findViewById(R.id.background_image_view);
        // Background and icon come from BrandingImageManager. Whether the icon is customised
        // follows the enableCustomization flag of SIPProvider's STUN info.
        BrandingImageManager.getInstance(getActivity()).loadBackground(getActivity(), backgroundImageView);
        BrandingImageManager.getInstance(getActivity()).loadIcon(getActivity(),
                SIPProvider.getStunInfo().enableCustomization);
        transactionList = (ListView) transactionLayoutView
                .findViewById(R.id.money_transfer_history);

        FloatingActionButton newTransferButton = (FloatingActionButton) transactionLayoutView
                .findViewById(R.id.new_money_transfer);
        newTransferButton.setOnClickListener(new NewTransferClickListener(this));

        Button reloadPendingButton = (Button) transactionLayoutView
                .findViewById(R.id.reload_pending_transaction);
        reloadPendingButton.setOnClickListener(new ReloadPendingClickListener(this));

        // Loader id 0 with no arguments. If that loader already exists, it is reused and its last
        // result is delivered again.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return transactionLayoutView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables onCreateOptionsMenu, which inflates the topuplog menu holding the reload item.
        setHasOptionsMenu(true);

        // The automatic check runs only when the activity's requestedNumber is the empty string. A
        // null value also skips it, because equals is called on the literal.
        if ("".equals(((MoneyTransferActivity) getActivity()).requestedNumber)) {
            String[] transactionids = CallLogManager.getInstance(getActivity())
                    .getPendingTransactionIds();

                // Nothing starts if there are no pending ids or a transfer is still in progress.
                // For example, two pending ids with no transfer running are both passed to
                // checkTransactionStatus.
                if (transactionids.length > 0 && !MoneyTransferActivity.transactionInProgress) {
                    autoReloadPending = true;
                    ((MoneyTransferActivity) getActivity()).checkTransactionStatus(transactionids);
                }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topuplog, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Three outcomes: pending ids with no transfer running start a check; null or empty ids
        // show a toast; pending ids while a transfer runs do nothing.
        if (item.getItemId() == R.id.reload) {
            String[] transactionids = CallLogManager.getInstance(getActivity())
                    .getPendingTransactionIds();

                if (transactionids != null && transactionids.length > 0
                        && !MoneyTransferActivity.transactionInProgress) {
                    autoReloadPending = true;
                    ((MoneyTransferActivity) getActivity()).checkTransactionStatus(transactionids);
                } else if (transactionids == null || transactionids.length == 0) {
                    Toast.makeText(getActivity(),
                            getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
                }
        }
        // Returns false even for the reload item, leaving the event open to other handlers.
        return false;
    }

    @Override
    public final void onPause() {
        // Matches the registration in onResume. A status broadcast that arrives while the fragment
        // is paused is not handled, so autoReloadPending stays set.
        getActivity().unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public final void onResume() {

        // Registered through the activity context rather than the local broadcast helper, and
        // listens for the one action that onReceive checks.
        IntentFilter filter = new IntentFilter();
        filter.addAction("check_status_action");
        getActivity().registerReceiver(statusReceiver, filter);

        super.onResume();
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("check_status_action")) {
                int i;
                // Each entry is logged, then written only when both its id and its status are
                // non-empty. For example, id "42" with status "1" stores status 1 for transaction
                // 42, which the adapter shows as success, while an empty status leaves the row
                // unchanged. Non-numeric text makes Integer.parseInt throw NumberFormatException
                // out of onReceive.
                for (i = 0; i < MoneyTransferActivity.transferClient.statusList.size(); i++) {
                    AppLogger.log(MoneyTransferActivity.transferClient.statusList.get(i).transactionId + " : "
                            + MoneyTransferActivity.transferClient.statusList.get(i).status + " : "
                            + MoneyTransferActivity.transferClient.statusList.get(i).remark);

                    if (!MoneyTransferActivity.transferClient.statusList.get(i).transactionId.equals("")) {
                        int transactionid = Integer.parseInt(
                                MoneyTransferActivity.transferClient.statusList.get(i).transactionId);
                        if (!MoneyTransferActivity.transferClient.statusList.get(i).status.equals("")) {

                            int status = Integer.parseInt(
                                    MoneyTransferActivity.transferClient.statusList.get(i).status);

                            CallLogManager.getInstance(getActivity()).updateTransactionStatus(transactionid, status);
                        }
                    }
                }

                // A new Handler binds to the thread running onReceive, so the refresh runs after
                // this method returns. The status dialog is dismissed and the flag cleared right
                // away.
                new Handler().post(new RefreshPendingRunnable(TransactionLogFragment.this));

                SessionState.statusDialog.dismiss();
                autoReloadPending = false;
            }
        }
    };


    /**
     * Caches a row's views in the view's tag so getView does not search for them on each bind.
     * viewType records which layout the holder was filled from.
     */
    static final class TransactionLogViewHolder {

        TextView timeView;
        TextView nameView;
        TextView statusView;
        TextView numberView;
        ImageView contactImageView;
        TextView amountView;
        int viewType;
    }

    /**
     * Row type 0 is a transaction bound from the cursor, and any other type is a section header
     * whose text comes from headerTitles. cursor, headerOffsets and headerTitles come from
     * SectionedCursorAdapter.
     */
    final class TransactionLogAdapter extends SectionedCursorAdapter {

        public TransactionLogAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // With an empty cursor the recycled view is returned as it is, and it may be null.
            if (cursor.getCount() <= 0) {
                return convertView;
            }
            if (viewType == 0) {
                TransactionLogViewHolder holder;
                // A new row is inflated with a null parent, so layout parameters on the row
                // layout's root are not applied.
                if (convertView == null) {
                    // inflate the layout
                    convertView = TransactionLogFragment.this.getActivity().getLayoutInflater()
                            .inflate(R.layout.money_transfer_log_items, null);
                    holder = new TransactionLogViewHolder();

                    holder.viewType = viewType;
                    holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                    holder.statusView = (TextView) convertView.findViewById(R.id.pcl_type);
                    holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                    holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                    holder.contactImageView = (ImageView) convertView
                            .findViewById(R.id.contact_image);
                    holder.amountView = (TextView) convertView
                            .findViewById(R.id.pcl_duration);
                    // set holder as tag
                    convertView.setTag(holder);
                } else {
                    holder = (TransactionLogViewHolder) convertView
                            .getTag();
                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                        holder.statusView = (TextView) convertView.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) convertView
                                .findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                        holder.contactImageView = (ImageView) convertView
                                .findViewById(R.id.contact_image);
                        holder.amountView = (TextView) convertView
                                .findViewById(R.id.pcl_duration);
                    }
                }
                // set data; header rows shift the cursor position
                cursor.moveToPosition(position
                        - headerOffsets.get(position));

                // For example, position 5 with a header offset of 2 has read cursor row 3 just
                // above. Columns are looked up by name.
                String number = cursor.getString(cursor.getColumnIndex("number"));

                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                int state = cursor.getInt(cursor.getColumnIndex("status"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                // On a cache hit with a non-empty name, the name is shown with the number beneath
                // it. Otherwise the number takes the name slot and the "unknown" text goes below.
                // name feeds the avatar either way.
                String cachedName = ContactCache.nameCache.get(number);


                String name = number;
                if (cachedName != null && !cachedName.equals("")) {
                    name = cachedName;
                    holder.nameView.setText(cachedName);
                    holder.numberView.setText(number);
                } else {
                    holder.nameView.setText(number);
                    holder.numberView.setText(TransactionLogFragment.this.getString(R.string.unknown));
                }


                // Uses the short time-of-day format of the default locale; the row shows no date
                // part.
                String dateString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date));
                holder.timeView.setText(dateString);

                // 1 shows success in green, 0 shows failed in red, and every other value shows
                // pending in orange.
                if (state == 1) {
                    holder.statusView.setText(TransactionLogFragment.this.getString(R.string.success));
                    holder.statusView.setTextColor(
                            TransactionLogFragment.this.getResources().getColor(R.color.appGreen));
                } else if (state == 0) {
                    holder.statusView.setText(TransactionLogFragment.this.getString(R.string.failed));
                    holder.statusView.setTextColor(
                            TransactionLogFragment.this.getResources().getColor(R.color.red));
                } else {
                    holder.statusView.setText(TransactionLogFragment.this.getString(R.string.pending));
                    holder.statusView.setTextColor(
                            TransactionLogFragment.this.getResources().getColor(R.color.orange));
                }

                String imageUri = ContactCache.imageCache.get(number);
                // Null and empty URIs both pass null, so ImageUtil gets only the name to draw the
                // placeholder.
                if (TextUtils.isEmpty(imageUri)) {
                    //no contact image is found
                    ImageUtil.loadContactImage(TransactionLogFragment.this.getActivity(), null, holder.contactImageView, name);
                } else {
                    //load contact image
                    ImageUtil.loadContactImage(TransactionLogFragment.this.getActivity(), imageUri, holder.contactImageView, name);
                }

                // amount
                holder.amountView.setText(
                        TransactionLogFragment.this.getString(R.string.amount) + ": " + amount);

                long call_id = cursor.getLong(cursor.getColumnIndex("transactionid"));
            } else {
                TransactionLogViewHolder holder;
                if (convertView == null) {
                    convertView = TransactionLogFragment.this.getActivity().getLayoutInflater()
                            .inflate(R.layout.money_transfer_log_header, null);
                    holder = new TransactionLogViewHolder();
                    holder.viewType = viewType;
                    holder.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
                    convertView.setTag(holder);
                } else {
                    holder = (TransactionLogViewHolder) convertView.getTag();
                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
                    }
                }
                // The header title is taken by list position, the same index used for
                // headerOffsets.
                holder.timeView.setText(headerTitles.get(position));
            }

            return convertView;
        }

    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // id and args are ignored, and the loader gets this fragment and its activity.
        return new TransactionLogLoader(this, getActivity());
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Each finished load builds a new adapter over the new cursor.
        TransactionLogAdapter adapter = new TransactionLogAdapter(cursor);
        transactionList.setAdapter(adapter);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Detaches the adapter so the list stops reading the cursor once the loader's data is
        // reset.
        transactionList.setAdapter(null);
    }

}
