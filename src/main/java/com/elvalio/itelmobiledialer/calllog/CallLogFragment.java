/*
 * Shows the call log as a paged list backed by a cursor loader, with per-day date headers, contact
 * names and pictures taken from ContactCache, and a multi-select delete mode. Loader 0 builds a
 * CallLogLoader, and onLoadFinished swaps its cursor into the adapter. While binding the last row,
 * bindView restarts the loader to fetch more rows, and onLoadFinished then restores the scroll
 * position that binding saved. Edit mode is toggled from the options menu, selectedIds collects
 * the checked row ids, and the confirm item or the take_action button deletes those rows through
 * CallLogManager. A local broadcast re-binds the rows once contact info has loaded.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ActivityThemeUtil;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import database.CallLogManager;
import broadcast.LocalBroadcastHelper;
import contacts.ContactCache;

/**
 * Uses the raw LoaderCallbacks type, so the loader methods take Loader and Object, and
 * onLoadFinished casts the data to Cursor.
 */
public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    /**
     * Selects which call log list the fragment is created for; newInstance stores it in
     * callLogType.
     */
    public enum CallLogType {
        all, voip, missed, accessNumber
    };

    private ListView listView = null;
    private Handler handler = null;
    /**
     * Together with savedTopOffset, this is captured on every bindView and restored in
     * onLoadFinished when the row count changed, so appending a page keeps the list where the user
     * was.
     */
    private int savedFirstPosition = 0;
    /**
     * Starts at 1 and advances once for each load whose row count differs from the previous load.
     */
    int pageNumber = 1;
    int cursorCount = 0;
    /**
     * Row count seen at the last load that changed it; a load that returns the same count sets
     * loadedAll.
     */
    private int previousCursorCount = 0;
    private int savedTopOffset = 0;
    /**
     * Once true, bindView stops restarting the loader; it resets to false whenever a load brings a
     * new count.
     */
    private boolean loadedAll = false;
    CallLogAdapter adapter;
    CheckBox selectAllBox;
    /**
     * Holds the _id values of checked rows. bindView reads it to tick each row's checkbox, and
     * both delete paths join it into a comma list.
     */
    ArrayList<Long> selectedIds = null;
    /**
     * The delete option and the select-all box both dereference this cursor, so it must be
     * non-null before either is used.
     */
    Cursor cursor = null;
    private boolean editMode = false;
    private ViewGroup rootView = null;
    private LinearLayout selectAllHeader;
    CallLogType callLogType = CallLogType.all;

    /**
     * Re-binds the visible rows when a contact-loaded broadcast carries the expected extra, so
     * names and pictures newly present in ContactCache replace the raw numbers.
     */
    private BroadcastReceiver contactLoadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL"))
                if (adapter != null)
                    adapter.notifyDataSetChanged();
        }
    };

    /**
     * Creates a fragment for one list type by setting callLogType directly on the new instance.
     */
    public static CallLogFragment newInstance(CallLogType type) {
        CallLogFragment fragment = new CallLogFragment();
        fragment.callLogType = type;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView set up: the loader with id 0 used by restartLoader and the
        // contact-loaded receiver registration.
        LoaderManager.getInstance(this).destroyLoader(0);
        LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(contactLoadedReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo conMenuInfo) {
        super.onCreateContextMenu(conMenu, view, conMenuInfo);

        // Shown on long-press of a list row, because onCreateView registers the list for context
        // menus.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_edit_options, conMenu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        String ids = null;

        switch (item.getItemId()) {
            case R.id.delete_item:
                // For a CursorAdapter, info.id is the row's _id, so a single row is deleted by
                // passing that id alone as the id string.
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info != null) {
                    ids = info.id + "";
                    CallLogManager.getInstance(getActivity()).deleteByIds(ids);
                }
                return true;

            case R.id.copy_item:
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info != null) {
                    // The list returns the adapter's cursor moved to the pressed row, so the
                    // number column is read from that row.
                    Cursor row = (Cursor) listView.getItemAtPosition(info.position);
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("number", row.getString(row.getColumnIndex("number"))));
                    Toast.makeText(getActivity(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                }
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calllog, menu);
        // Starts with the confirm item hidden; onPrepareOptionsMenu swaps which of the two items
        // is visible according to editMode.
        menu.findItem(R.id.deleteOK).setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (editMode) {
            menu.findItem(R.id.deleteOK).setVisible(true);
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.deleteOK).setVisible(false);
            menu.findItem(R.id.delete).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.delete:
                // Edit mode is entered only when the cursor has rows; an empty log leaves the menu
                // unchanged apart from the refresh below.
                if (!editMode) {
                    if (cursor.getCount() != 0) {
                        editMode = true;
                        selectAllHeader.setVisibility(View.VISIBLE);
                        selectAllBox.setChecked(false);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    exitEditMode();
                }
                if (getActivity() != null) {
                    // Forces onPrepareOptionsMenu to run again so the visible menu item matches
                    // the new editMode.
                    getActivity().invalidateOptionsMenu();
                }
                break;
            case R.id.deleteOK:
                String checkedItemsIds = "";
                // Joins the selected ids with commas, with no leading comma: ids 4, 9 and 12 give
                // "4,9,12", and an empty selection gives "".
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (checkedItemsIds.length() == 0)
                        checkedItemsIds += "";
                    else
                        checkedItemsIds += ",";
                    checkedItemsIds += selectedIds.get(i);
                }
                // With select-all ticked, the log is cleared through clearAll instead of using the
                // joined id list.
                if (selectAllBox.isChecked()) {
                    CallLogManager.getInstance(getActivity()).clearAll();
                    selectAllHeader.setVisibility(View.GONE);
                    selectAllBox.setChecked(false);
                    adapter.notifyDataSetChanged();
                    exitEditMode();
                } else {
                    CallLogManager.getInstance(getActivity()).deleteByIds(checkedItemsIds);
                    selectAllHeader.setVisibility(View.GONE);
                    selectAllBox.setChecked(false);
                    adapter.notifyDataSetChanged();
                    exitEditMode();
                }
                break;
        }
        return false;
    }

    /**
     * Can be called repeatedly: the state is only reset if edit mode is on, but the options menu
     * is refreshed every time.
     */
    public void exitEditMode() {
        if (editMode) {
            editMode = false;
            selectAllHeader.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this fragment leaves edit mode, dropping the header and the row
        // checkboxes.
        exitEditMode();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Each restartLoader(0) call gets a fresh CallLogLoader built from this fragment; the id
        // and args are not used.
        return new CallLogLoader(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        Button takeAction = (Button) rootView.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        // The select-all box rebuilds selectedIds from scratch: ticking it walks the first
        // cursorCount rows collecting each _id and then rewinds the cursor, and unticking it
        // empties the list.
        selectAllBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectAllBox.isChecked()) {
                    selectAllBox.setChecked(true);
                    cursor.moveToFirst();
                    selectedIds.clear();
                    for (int i = 0; i < cursorCount; i++) {
                        selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllBox.setChecked(false);
                    selectedIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Created before any row is bound or the select-all box can be clicked, both of which read
        // this list.
        selectedIds = new ArrayList<Long>();
        handler = new Handler();
        listView = (ListView) rootView.findViewById(R.id.list_call_logs);
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        // The posted runnable runs on the main thread after onCreateView has returned.
        handler.post(new CallLogRunnable(this));

        LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(contactLoadedReceiver, new IntentFilter(
                "CONTACT_LOADED_INTENT_FILTER"));
        return rootView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The new cursor replaces the adapter's data; the comparison that follows decides whether
        // paging continues.
        adapter.swapCursor((Cursor) data);

        // If the count changed, the saved scroll position is restored and paging stays open; for
        // example, 50 rows followed by 100 moves pageNumber from 2 to 3. If a reload returns the
        // same count, say 100 then 100, loadedAll ends paging.
        if (cursorCount != previousCursorCount) {
            listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
            previousCursorCount = cursorCount;
            pageNumber++;
            loadedAll = false;
        } else {
            loadedAll = true;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's hold on the cursor that is being reset.
        adapter.swapCursor(null);
    }

    final class CallLogAdapter extends CursorAdapter {
        public CallLogAdapter() {
            // Starts with no cursor and without auto-requery; data arrives only through
            // swapCursor.
            super(getActivity(), null, false);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            DateFormat dateFormatter;
            if (cursor == null)
                return;
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Recomputed on each bind because a recycled view may have shown a different row.
            holder.showHeader = isFirstOfDay(cursor);
            // Records the scroll position on every bind, for onLoadFinished to restore once a page
            // has been appended.
            savedFirstPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedTopOffset = (v == null) ? 0 : v.getTop();
            if (editMode)
                holder.checkBox.setVisibility(View.VISIBLE);
            else {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
            }
            // Binding the last loaded row: load the next page
            if (cursor.getPosition() == cursorCount - 1 && !loadedAll && cursor.getCount() >= 50) {
                // Restarting loader 0 replaces the current load. A cursor with fewer than 50 rows
                // never triggers this, and onLoadFinished then compares the counts.
                LoaderManager.getInstance(CallLogFragment.this).restartLoader(0, null, CallLogFragment.this);
            }

            if (holder.showHeader) {
                holder.headerSpec.setVisibility(View.VISIBLE);
                // The header shows the day as text, compared as a formatted string with today and
                // with the moment 24 hours earlier to pick the today or yesterday label.
                dateFormatter = new SimpleDateFormat("dd, MMM yyyy");
                String dateStr = dateFormatter.format(new Date(cursor.getLong(cursor
                        .getColumnIndex("date"))));
                String todayStr = dateFormatter.format(new Date());
                String yesterdayStr = dateFormatter.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24)));
                if (dateStr.equals(todayStr)) {
                    dateStr = getString(R.string.today);
                } else if (dateStr.equals(yesterdayStr)) {
                    dateStr = getString(R.string.yesterday);
                }

                holder.headerText.setText(dateStr);
            } else {
                holder.headerSpec.setVisibility(View.GONE);
            }

            String number = cursor.getString(cursor.getColumnIndex("number"));
            // Duration is read as text and later parsed with Long.parseLong, which throws
            // NumberFormatException on a non-numeric value.
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int minInSec = cursor.getInt(cursor.getColumnIndex("mininsec"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            final long time = cursor.getLong(cursor.getColumnIndex("date"));
            holder.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            if (selectedIds.contains(holder.rowId))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            dateFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            holder.timeText.setText(dateFormatter.format(new Date(time)));
            // Type codes pick the icon: 0 outgoing, 1 incoming, 2 missed, 3 outgoing call-through.
            if (type == 1) {
                holder.typeIcon.setBackgroundResource(R.drawable.incoming);
            } else if (type == 0) {
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing);
            } else if (type == 2) {
                holder.typeIcon.setBackgroundResource(R.drawable.missed);
            } else if (type == 3) {
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
            }

            // Missed calls (type 2) show the name in red, and all other types show it in black.
            if (type == 2) {
                holder.nameText.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.black));
            }

            // With no cached name, or an empty one, the number takes the name slot, the number
            // slot shows the unknown label, and the number also serves as the name passed to the
            // image loader.
            String name = ContactCache.nameCache.get(number);
            if (name == null || name.equals("")) {

                holder.nameText.setText(number);
                holder.numberText.setText(getString(R.string.unknown));
                name = number;
            } else {
                holder.nameText.setText(name);
                holder.numberText.setText(number);
            }

            String pic = ContactCache.imageCache.get(number);
            // A missing or empty cached picture is passed on as null.
            if (pic == null || pic.equals("")) {
                ImageUtil.loadContactImage(getActivity(), null, holder.contactImage, name);
            } else {
                ImageUtil.loadContactImage(getActivity(), pic, holder.contactImage, name);
            }

            long durationInMillis = Long.parseLong(duration);
            String themeName = ActivityThemeUtil.themeName;
            // Scale the stored duration by 60 / seconds-per-minute (60 when unset)
            double secondsPerMinute = minInSec <= 0 ? 60 : minInSec;
            // For example, mininsec 30 with a stored 10,000 gives 60/30*10,000 = 20,000 ms, while
            // mininsec 0 keeps 10,000 unchanged.
            durationInMillis = (long) (60.0 / secondsPerMinute * durationInMillis);

            StringBuilder durTxt = new StringBuilder();
            durTxt.append("Duration: ");
            // Exactly 3,600,000 ms shows as "60m:00s" and exactly 60,000 ms
            // as "60s". 3,725,000 ms gives "1h:02m:05s", and hours are not zero-padded.
            if (durationInMillis > 1000 * 60 * 60) {
                durTxt.append(durationInMillis / (1000 * 60 * 60));
                durTxt.append("h:");
                durationInMillis = durationInMillis % (1000 * 60 * 60);
            }

            if (durationInMillis > 1000 * 60) {
                long minute = durationInMillis / (1000 * 60);
                if (minute < 10)
                    durTxt.append("0");
                durTxt.append(minute);
                durTxt.append("m:");
                durationInMillis = durationInMillis % (1000 * 60);
            }

            // Seconds are zero-padded to two digits, so 5,000 ms shows as "05s".
            long second = durationInMillis / 1000;
            if (second < 10)
                durTxt.append("0");
            durTxt.append(second);
            durTxt.append("s");

            holder.durationText.setText(durTxt.toString());

            // New listeners are attached on each bind because recycled views carry the previous
            // row's listeners; the click listener gets this row's number and holder.
            holder.logItem.setOnClickListener(new ItemClickListener(CallLogFragment.this, number, holder));
            holder.logItem.setOnLongClickListener(new ItemLongClickListener());
            holder.checkBox.setOnCheckedChangeListener(new ItemCheckedListener(CallLogFragment.this));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            ViewHolder viewHolder = new ViewHolder();
            // Builds one row view and caches its child lookups in a ViewHolder tag, which bindView
            // reads back.
            view = getLayoutInflater().inflate(R.layout.calllog_items, null);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.item_select);
            viewHolder.logItem = (LinearLayout) view.findViewById(R.id.log_item);
            // A first value only; bindView recomputes showHeader for whichever row is bound.
            viewHolder.showHeader = isFirstOfDay(cursor);
            viewHolder.headerText = (TextView) view.findViewById(R.id.header);
            viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            viewHolder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.headerSpec = (LinearLayout) view.findViewById(R.id.header_spec);
            viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);

            LinearLayout ad_container = (LinearLayout) view.findViewById(R.id.ad_container);

            view.setTag(viewHolder);
            return view;
        }

        /**
         * Moves the cursor back one row to read the previous date, then returns it to its original
         * position so the caller's binding is not disturbed. On the first row, moveToPosition(-1)
         * fails and leaves previousDate empty, so the result is true. Two rows on the same day
         * give false for the second.
         */
        public final boolean isFirstOfDay(Cursor cursor) {
            String date, previousDate = "";
            int position = cursor.getPosition();
            SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy");
            date = df
                    .format(cursor.getLong(cursor
                            .getColumnIndex("date")));
            if (cursor.moveToPosition(position - 1)) {
                previousDate = df.format(cursor.getLong(cursor
                        .getColumnIndex("date")));
            }
            cursor.moveToPosition(position);

            if (previousDate.equalsIgnoreCase("")
                    || !date.equalsIgnoreCase(previousDate))
                return true;
            return false;
        }
    }

    /**
     * Assumes the host activity's parent is a RootActivity whose current activity after switching
     * tabs is an ITelMobileDialerGUI; either cast throws ClassCastException otherwise. The number
     * is placed in the dialer's number field.
     */
    static void openInDialer(CallLogFragment fragment, String number) {
        RootActivity rootActivity = (RootActivity) fragment.getActivity().getParent();
        rootActivity.showDialerTab();
        ITelMobileDialerGUI callActivity = (ITelMobileDialerGUI) rootActivity.getCurrentActivity();
        callActivity.setNumberText(number);
    }

    @Override
    public void onClick(View v) {
        // The take_action button deletes in the same way as the confirm menu item: the ids are
        // joined with commas, or the log is cleared when select-all is ticked.
        if (v.getId() == R.id.take_action) {
            String checkedItemsIds = "";
            for (int i = 0; i < selectedIds.size(); i++) {
                if (checkedItemsIds.length() == 0)
                    checkedItemsIds += "";
                else
                    checkedItemsIds += ",";
                checkedItemsIds += selectedIds.get(i);
            }

            if (selectAllBox.isChecked()) {
                CallLogManager.getInstance(getActivity()).clearAll();
                selectAllHeader.setVisibility(View.GONE);
                selectAllBox.setChecked(false);
                adapter.notifyDataSetChanged();
                exitEditMode();
            } else {
                CallLogManager.getInstance(getActivity()).deleteByIds(checkedItemsIds);
                selectAllHeader.setVisibility(View.GONE);
                selectAllBox.setChecked(false);
                adapter.notifyDataSetChanged();
                exitEditMode();
            }
        }
    }

    /**
     * Holds the child views found once in newView so bindView can reuse them, and rowId holds the
     * _id of the row currently bound.
     */
    static final class ViewHolder {
        ImageView typeIcon;
        TextView nameText;
        TextView numberText;
        TextView timeText;
        ImageView contactImage;
        CheckBox checkBox;
        boolean showHeader;
        TextView headerText;
        LinearLayout headerSpec;
        LinearLayout logItem;
        TextView durationText;
        long rowId;
    }
}
