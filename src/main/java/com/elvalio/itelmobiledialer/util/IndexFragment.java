/*
 * Shows a vertical index of 27 entries, A to Z plus "#", and prepares what a touch listener needs
 * to turn a vertical position into a row. onCreateView inflates the layout and fills the list from
 * IndexAdapter. It then measures the list's full height and builds a TreeMap from vertical offsets
 * to row numbers. The fragment, the height and the map all go to IndexTouchListener.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.live_call_76786.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class IndexFragment extends Fragment {

    /**
     * Starting value of selectedIndex, which is the "A" row.
     */
    public final static int DEFAULT_POSITION = 0;
    ListView indexListView;
    ListView secondaryListView = null;
    Map<String, Integer> letterIndex = new HashMap<String, Integer>();
    /**
     * Starts on the first entry.
     */
    int selectedIndex = DEFAULT_POSITION;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.index_layout, container, false);
        indexListView = (ListView) v.findViewById(R.id.lvIndex);
        IndexAdapter indexAdapter = new IndexAdapter(requireActivity());
        indexListView.setAdapter(indexAdapter);
        // Measured by hand because the list has not been laid out yet when onCreateView runs.
        int listHeight = measureListHeight(indexListView);
        // Sorted by offset: in each step the row's top maps to its row number, and the point 0.1
        // before the next top maps to null.
        final TreeMap<Double, Integer> rowTops = new TreeMap<Double, Integer>();
        int counter = 0;
        double row = 0;
        // At least one row is always added. With a height of 0, the map gets 0→0, then 0.9→null,
        // and the loop stops once row reaches 1.
        while (row <= listHeight) {
            rowTops.put(row, counter++);
            // Integer division truncates the step: height 540 gives 20, with keys 0→0, 19.9→null,
            // 20→1, up to 540→27, one past the "#" row at 26. A height below 27 steps by 1.
            row += Math.max(1, listHeight / 27);
            rowTops.put(row - 0.1, null);
        }

        // The listener receives the fragment together with the height and the offset map built
        // above.
        indexListView.setOnTouchListener(new IndexTouchListener(this, listHeight, rowTops));
        return v;
    }

    final class IndexAdapter extends BaseAdapter {

        LayoutInflater inflater;
        /**
         * 26 letters plus the trailing "#".
         */
        private String[] letterList = new String[27];

        IndexAdapter(Context c) {
            for (int i = 0; i < 26; ++i)
                letterList[i] = Character.toString((char) (65 + i));
            letterList[26] = "#";
            // The cast requires an Activity context; onCreateView passes requireActivity().
            inflater = ((Activity) c).getLayoutInflater();
        }

        @Override
        public int getCount() {
            return letterList.length;
        }

        @Override
        public Object getItem(int position) {
            return letterList[position];
        }

        @Override
        public long getItemId(int position) {
            // Every entry reports id 0, so the list has no stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Reused rows keep their TextView in the tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.index_single_item, parent, false);
                holder = new ViewHolder();
                holder.letter = (TextView) convertView
                        .findViewById(R.id.tvPhoneBookIndex);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.letter.setText(letterList[position]);
            return convertView;
        }

        final class ViewHolder {
            TextView letter;
        }
    }

    /**
     * Measures the list view without constraints and returns its height.
     */
    private int measureListHeight(ListView indexListView) {
        // An unbounded AT_MOST height lets the list take its full content height; UNSPECIFIED
        // would measure only its first row.
        indexListView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        // The value is the measured height only; the view has not been laid out at this point.
        return indexListView.getMeasuredHeight();
    }
}
