/*
 * Shows the SMS thread for the number passed in the launch intent's "number" extra. It also lets
 * the user write a reply with an emoticon pad and delete single messages or the whole thread.
 * onCreate formats that number, fills the header, registers a local broadcast receiver and starts
 * loader 0. Each load result reaches onLoadFinished, which swaps the cursor into SmsCursorAdapter
 * and restores the scroll position that bindView recorded. SmsReceiver and the binding of the
 * first row both restart the same loader, and loadComplete decides when that stops. Replies are
 * not sent here but handed to another component as a local broadcast.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.util.ActivityThemeUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.live_call_76786.R;

import database.CallLogManager;
import contacts.ContactCache;
import broadcast.LocalBroadcastHelper;
import logging.AppLogger;
import cursoradapter.BaseCursorAdapter;

import java.util.ArrayList;
import java.util.Date;

public class ShowSMSDetailsActivity
extends BaseActivity
implements LoaderManager.LoaderCallbacks {
    /** The formatted number of this screen's thread, which the loader, Send and delete use. */
    String contactNumber = "";
    /**
     * Shared CallLogManager instance, used here to format numbers for comparison and to read or
     * delete messages.
     */
    CallLogManager smsDatabase;
    private SmsCursorAdapter smsAdapter;
    private TextView contactNameView;
    private ImageView contactImageView;
    private TextView contactNumberView;
    private Button deleteThreadButton;
    /**
     * Only read in this class: onLoadFinished caps it at 20 into loadLimit and compares it with
     * lastCursorCount to decide whether loading is finished.
     */
    int requestedCount = 0;
    /**
     * savedPosition and savedTop are captured in bindView each time a row is bound and reapplied
     * in onLoadFinished, so a reload keeps the list where the user left it.
     */
    private int savedPosition = 0;
    private int savedTop = 0;
    /**
     * Row count of the last cursor taken while loading was still incomplete; starts at 0.
     */
    private int lastCursorCount = 0;
    ListView smsListView = null;
    /**
     * Stays false until onLoadFinished sees requestedCount equal to lastCursorCount; while it is
     * false, binding row 0 restarts the loader.
     */
    private boolean loadComplete = false;
    /**
     * Mirrors whether the emoticon grid is shown; every path that hides the grid also clears this
     * flag.
     */
    private boolean emoticonsVisible = false;
    private GridView emoticonGrid = null;
    private EditText messageEditText = null;
    /**
     * Written in onLoadFinished as the smaller of requestedCount and 20, and only logged there.
     */
    int loadLimit = 0;
    /**
     * Created with the activity so that the same instance can be unregistered in onDestroy.
     */
    private BroadcastReceiver smsReceiver = new SmsReceiver();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityThemeUtil.applyTheme(this);
        this.setContentView(R.layout.sms_show_details_layout);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(this.getString(R.string.title_sms_details));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.smsDatabase = CallLogManager.getInstance(this);
        this.contactNameView = (TextView)this.findViewById(R.id.contact_name);
        this.contactImageView = (ImageView)this.findViewById(R.id.contact_image);
        this.contactNumberView = (TextView)this.findViewById(R.id.contact_number);
        this.deleteThreadButton = (Button)this.findViewById(R.id.delete_sms_thread);
        this.messageEditText = (EditText)this.findViewById(R.id.sms_message_text);
        this.messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ShowSMSDetailsActivity.this.emoticonsVisible = false;
                ShowSMSDetailsActivity.this.findViewById(R.id.emo_pad).setVisibility(View.GONE);
                return false;
            }
        });
        this.emoticonGrid = (GridView)this.findViewById(R.id.emo_pad);
        // Worked example: a 1080 px wide display at density 3.0 gives 1080 / 150 = 7.2, which
        // truncates to 7 columns.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // one column per 50dp of screen width
        int columnCount = (int)(size.x / (this.getResources().getDisplayMetrics().density * 50.0f));
        this.emoticonGrid.setNumColumns(columnCount);
        this.emoticonGrid.setAdapter(new EmoticonAdapter(EmoticonUtil.emoticonPicker));
        ((ImageButton)this.findViewById(R.id.button_emoticon)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (ShowSMSDetailsActivity.this.emoticonsVisible) {
                    ShowSMSDetailsActivity.this.emoticonsVisible = false;
                    ShowSMSDetailsActivity.this.emoticonGrid.setVisibility(View.GONE);
                } else {
                    ShowSMSDetailsActivity.this.emoticonsVisible = true;
                    ShowSMSDetailsActivity.this.emoticonGrid.setVisibility(View.VISIBLE);
                }
            }
        });
        Bundle extras = this.getIntent().getExtras();
        // Without extras, contactNumber stays empty and the header keeps the values from its
        // layout.
        if (extras != null) {
            contactNumber = extras.getString("number");
            // The formatted form is what SmsReceiver compares incoming numbers against and what
            // the thread delete uses.
            contactNumber = this.smsDatabase.formatNumber(contactNumber);
            String contactName = ContactHelper.getContactName(this, contactNumber);
            // With no contact name, the number takes the name slot and the number line reads
            // Unknown.
            if (TextUtils.isEmpty(contactName)) {
                contactName = contactNumber;
                this.contactNumberView.setText("Unknown");
            } else {
                this.contactNumberView.setText(contactNumber);
            }
            this.contactNameView.setText(contactName);
            ImageUtil.loadContactImage(this, ContactCache.imageCache.get(contactNumber), this.contactImageView, contactName);
        }
        // Registered before the loader starts; onDestroy removes it.
        LocalBroadcastHelper.getInstance(this).registerReceiver(this.smsReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        this.smsListView = (ListView)this.findViewById(R.id.sms_list);
        this.smsAdapter = new SmsCursorAdapter();
        this.smsListView.setAdapter(this.smsAdapter);
        this.registerForContextMenu(this.smsListView);
        // Loader id 0 is the one that SmsReceiver and bindView restart.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        this.deleteThreadButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Deletes the whole thread of contactNumber through the application context, then
                // closes the screen.
                CallLogManager.getInstance(ShowSMSDetailsActivity.this.getApplicationContext()).deleteThread(ShowSMSDetailsActivity.this.contactNumber);
                ShowSMSDetailsActivity.this.finish();
            }
        });
    }

    /**
     * Appends the shortcut text of entry which of EmoticonUtil.emoticons to the end of the field,
     * whatever the caret position; setTextKeepState keeps the field's other state.
     */
    public final void insertEmoticon(int which) {
        Emoticon emo = EmoticonUtil.emoticons.get(which);
        this.messageEditText.setTextKeepState(this.messageEditText.getText() + emo.shortcut);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Ignores id and args; every loader of this screen is a new SmsLoader bound to this
        // activity.
        return new SmsLoader(this, this);
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open emoticon pad and only leaves the screen once the pad is
        // hidden.
        if (this.emoticonGrid.getVisibility() == View.VISIBLE) {
            this.emoticonsVisible = false;
            this.emoticonGrid.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends to the thread's number and reads the body from the edit field before clearing it.
     * Clearing first would broadcast an empty message.
     */
    public void onClick(View view) {
        this.emoticonsVisible = false;
        this.emoticonGrid.setVisibility(View.GONE);
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra("sendsms", "");
        // The recipient goes as a one-element array in to1 and the body in compose; the sendsms
        // key is present with an empty value.
        i.putExtra("to1", new String[]{this.contactNumber});
        i.putExtra("compose", this.messageEditText.getText().toString());
        LocalBroadcastHelper.getInstance(this).sendBroadcast(i);
        this.messageEditText.setText("");
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.copy_item) {
            // The menu info carries the adapter item id of the long-pressed row, which is passed
            // on as a decimal string.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            if (info != null) {
                String content = CallLogManager.getInstance(this).getMessageContent("" + info.id);
                ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("message", content);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Message copied", Toast.LENGTH_SHORT).show();
            }
            // Both handled items return true even when no menu info was available.
            return true;
        }
        if (id == R.id.delete_item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            if (info != null) {
                CallLogManager.getInstance(this).deleteMessage("" + info.id);
                Toast.makeText(this, "Message deleted successfully", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Every row shares this one menu, whose copy and delete items are handled in
        // onContextItemSelected.
        this.getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    protected final void onDestroy() {
        // Pairs with the registration in onCreate, so broadcasts stop reaching this activity once
        // it is destroyed.
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(this.smsReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up is routed through onBackPressed so that it also closes the emoticon pad
                // first; the item still falls through to the superclass.
                this.onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        // The new cursor replaces the old one, then the position saved during the last bind is
        // restored.
        this.smsAdapter.changeCursor(cursor);
        this.smsListView.setSelectionFromTop(this.savedPosition, this.savedTop);
        AppLogger.debug(" %s", Boolean.FALSE);
        // Caps at 20: requestedCount 35 gives 20, and 12 gives 12.
        this.loadLimit = this.requestedCount > 20 ? 20 : this.requestedCount;
        AppLogger.debug(" %s", this.loadLimit);
        // If requestedCount differs from lastCursorCount, the list scrolls to the bottom after
        // layout, the cursor's count is stored and loadComplete is cleared, so binding row 0
        // restarts the loader. For example, requestedCount 30 against a stored 20 scrolls and
        // stores the new count, while 20 against 20 marks loading complete.
        if (this.requestedCount != this.lastCursorCount) {
            this.smsListView.post(new ScrollToBottom(this));
            this.lastCursorCount = cursor.getCount();
            this.loadComplete = false;
        } else {
            this.loadComplete = true;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the cursor reference when the loader's data goes away.
        this.smsAdapter.changeCursor(null);
    }

    /**
     * Feeds the emoticon grid from the list it is given; item ids are simply positions.
     */
    public final class EmoticonAdapter
    extends BaseAdapter {
        private ArrayList<Emoticon> emoticons;

        public EmoticonAdapter(ArrayList<Emoticon> emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        public final int getCount() {
            return this.emoticons.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.emoticons.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final EmoticonHolder holder;
            View view = convertView;
            // Rows are inflated once and then reused; the holder in the view tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                view = ShowSMSDetailsActivity.this.getLayoutInflater().inflate(R.layout.emoticons_layout, null);
                holder = new EmoticonHolder();
                holder.shortcutView = (TextView)view.findViewById(R.id.emo_shortcut);
                holder.iconView = (ImageView)view.findViewById(R.id.emo_icon);
                view.setTag(holder);
            } else {
                holder = (EmoticonHolder)view.getTag();
            }
            final Emoticon e = this.emoticons.get(position);
            holder.iconView.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(e.iconRes));
            holder.shortcutView.setText(e.shortcut);
            // The listener is replaced on every bind so that a recycled view inserts the emoticon
            // it currently shows; e.index, not position, selects the entry.
            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    ShowSMSDetailsActivity.this.insertEmoticon(e.index);
                }
            });
            return view;
        }

    }

    /**
     * Reloads the thread when the engine reports a new or updated message of the open number
     * (extra com.elvalio.itelmobiledialer.message.update_sms holding that number).
     */
    final class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_sms");
            // The null check skips other broadcasts on the shared filter. Formatting the number
            // the same way as onCreate lets differently written forms of it match.
            if (number != null && contactNumber.equals(smsDatabase.formatNumber(number))) {
                LoaderManager.getInstance(ShowSMSDetailsActivity.this).restartLoader(0, null, ShowSMSDetailsActivity.this);
            }
        }
    }

    private static final class EmoticonHolder {
        TextView shortcutView;
        ImageView iconView;

        private EmoticonHolder() {
        }
    }

    /**
     * Caches one message row's child views in its tag; newView fills it and bindView reads it.
     */
    static final class SmsRowHolder {
        LinearLayout contentLayout;
        TextView contentText;
        TextView timeText;
        ImageView typeIcon;
        SmsRowHolder() {
        }
    }

    /**
     * Binds thread rows from the loader's cursor, reading the content, date and type columns.
     */
    final class SmsCursorAdapter
    extends BaseCursorAdapter {
        public SmsCursorAdapter() {
            super(ShowSMSDetailsActivity.this, true);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            SmsRowHolder holder = (SmsRowHolder)view.getTag();
            // The scroll state is recorded on every bind so that onLoadFinished can put the list
            // back after the cursor changes.
            ShowSMSDetailsActivity.this.savedPosition = ShowSMSDetailsActivity.this.smsListView.getFirstVisiblePosition();
            View v = ShowSMSDetailsActivity.this.smsListView.getChildAt(0);
            ShowSMSDetailsActivity.this.savedTop = v == null ? 0 : v.getTop();
            String content = cursor.getString(cursor.getColumnIndex("content"));
            long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
            short type = cursor.getShort(cursor.getColumnIndex("type"));
            holder.contentText.setText(EmoticonUtil.parseEmoticons(context, content));
            // The date column is read as milliseconds since the epoch, as Date expects.
            holder.timeText.setText(new Date(timeStamp).toLocaleString());
            // Type 1 gets the sms_failed icon, type 2 gets ims_sending_pending, and any other
            // value gets sms_successful.
            if (type == 1) {
                holder.typeIcon.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(R.drawable.sms_failed));
            } else if (type == 2) {
                holder.typeIcon.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(R.drawable.ims_sending_pending));
            } else {
                holder.typeIcon.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(R.drawable.sms_successful));
            }
            // reaching the first row triggers a reload until loading is complete
            if (cursor.getPosition() == 0 && !ShowSMSDetailsActivity.this.loadComplete) {
                LoaderManager.getInstance(ShowSMSDetailsActivity.this).restartLoader(0, null, ShowSMSDetailsActivity.this);
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = ShowSMSDetailsActivity.this.getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);
            SmsRowHolder holder = new SmsRowHolder();
            holder.contentLayout = (LinearLayout)view.findViewById(R.id.sms_content);
            holder.contentText = (TextView)view.findViewById(R.id.content_text);
            holder.timeText = (TextView)view.findViewById(R.id.pcl_time);
            holder.typeIcon = (ImageView)view.findViewById(R.id.pcl_type);
            // Returning false leaves the long press unconsumed by this listener.
            holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public final boolean onLongClick(View v) {
                    return false;
                }
            });
            view.setTag(holder);
            return view;
        }
    }

}
