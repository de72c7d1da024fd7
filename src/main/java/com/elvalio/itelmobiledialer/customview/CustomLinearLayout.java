package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The side index of the contact list: one letter per entry, each given an equal share of the
 * height.
 */
public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Shows the labels of the given [label, position] entries from top to bottom. */
    public void setIndexItems(ArrayList<Object[]> indexItems) {
        removeAllViews();
        for (Object[] item : indexItems) {
            TextView letter = new TextView(getContext());
            letter.setText((String) item[0]);
            letter.setGravity(Gravity.CENTER);
            addView(letter, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    /**
     * [letter, first row] for each first letter of the cursor's display_name column, in cursor
     * order; a name not starting with a letter counts under "#".
     */
    public static ArrayList<Object[]> buildIndexItems(Cursor cursor) {
        ArrayList<Object[]> items = new ArrayList<>();
        String previous = null;
        int column = cursor.getColumnIndex("display_name");
        for (int row = 0; cursor.moveToPosition(row); row++) {
            String name = cursor.getString(column);
            String letter = Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase(Locale.ENGLISH) : "#";
            if (!letter.equals(previous)) {
                items.add(new Object[]{letter, row});
                previous = letter;
            }
        }
        return items;
    }
}
