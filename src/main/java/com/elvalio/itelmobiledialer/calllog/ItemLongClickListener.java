package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * Makes a row long-clickable without consuming the press, so the list opens its context menu
 * for the row.
 */
final class ItemLongClickListener implements View.OnLongClickListener {

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
