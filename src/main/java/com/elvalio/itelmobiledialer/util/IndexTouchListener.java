package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Map;
import java.util.TreeMap;

/**
 * Touches on the letter index select the letter under the finger and scroll the secondary list
 * to the first row of that letter.
 */
final class IndexTouchListener implements View.OnTouchListener {

    final IndexFragment fragment;
    // Row top offset -> row index; the offsets just before each next row map to null.
    final TreeMap<Double, Integer> rowTops;

    // listHeight, the height of the whole index, is already laid out in rowTops.
    IndexTouchListener(IndexFragment fragment, int listHeight, TreeMap<Double, Integer> rowTops) {
        this.fragment = fragment;
        this.rowTops = rowTops;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Map.Entry<Double, Integer> row = rowTops.floorEntry((double) event.getY());
        ListView indexList = (ListView) v;
        // Above the list, between rows, or the key one past the last row: no letter.
        if (row == null || row.getValue() == null || row.getValue() >= indexList.getCount()) {
            return true;
        }
        fragment.selectedIndex = row.getValue();
        Integer position = fragment.letterIndex.get(indexList.getItemAtPosition(fragment.selectedIndex));
        if (position != null && fragment.secondaryListView != null) {
            fragment.secondaryListView.setSelection(position);
        }
        return true;
    }
}
