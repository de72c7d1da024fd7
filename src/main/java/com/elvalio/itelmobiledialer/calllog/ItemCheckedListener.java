package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Keeps the fragment's selectedIds in step with a row's checkbox. The row id is read from the
 * ViewHolder tagged on the row view that holds the checkbox.
 */
final class ItemCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final CallLogFragment fragment;

    ItemCheckedListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        View row = buttonView;
        while (!(row.getTag() instanceof CallLogFragment.ViewHolder)) {
            row = (View) row.getParent();
        }
        Long rowId = ((CallLogFragment.ViewHolder) row.getTag()).rowId;
        if (!isChecked) {
            fragment.selectedIds.remove(rowId);
        } else if (!fragment.selectedIds.contains(rowId)) {
            fragment.selectedIds.add(rowId);
        }
    }
}
