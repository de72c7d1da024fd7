package adapter;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Rows of a cursor ordered by its "date" column, with a header row (view type 1) before the first
 * row of each day. For a list position, headerOffsets gives the number of headers up to it, so
 * the cursor row is position - headerOffsets.get(position); headerTitles gives a header's day.
 */
public abstract class SectionedCursorAdapter extends BaseAdapter {
    protected Cursor cursor;
    protected HashMap<Integer, Integer> headerOffsets = new HashMap<>();
    protected HashMap<Integer, String> headerTitles = new HashMap<>();

    public SectionedCursorAdapter(Cursor cursor) {
        this.cursor = cursor;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        String previousDay = null;
        for (int row = 0; cursor.moveToPosition(row); row++) {
            String day = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
            if (!day.equals(previousDay)) {
                headerTitles.put(row + headerTitles.size(), day);
                previousDay = day;
            }
            headerOffsets.put(row + headerTitles.size(), headerTitles.size());
        }
    }

    @Override
    public int getCount() {
        return cursor.getCount() + headerTitles.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return headerTitles.containsKey(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
