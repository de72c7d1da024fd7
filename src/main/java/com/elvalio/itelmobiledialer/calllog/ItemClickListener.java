package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A tap on a call-log row: in edit mode (its checkbox shown) it toggles the row's selection,
 * otherwise it puts the row's number in the dial pad.
 */
final class ItemClickListener implements View.OnClickListener {
    private final CallLogFragment fragment;
    private final String number;
    private final CallLogFragment.ViewHolder holder;

    ItemClickListener(CallLogFragment fragment, String number, CallLogFragment.ViewHolder holder) {
        this.fragment = fragment;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.checkBox.getVisibility() == View.VISIBLE) {
            holder.checkBox.toggle();
        } else {
            CallLogFragment.openInDialer(fragment, number);
        }
    }
}
