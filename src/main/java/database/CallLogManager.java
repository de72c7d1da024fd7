/*
 * Keeps the app's call log, SMS threads and money transactions in one SQLite database, reached
 * through a single shared instance. Each write goes to its table and then calls changed with that
 * table's uri. Each list cursor is tied to the same uri through follow, so a cursor adapter
 * observing it, as BaseCursorAdapter does with autoRequery, is told of every write made here.
 * Numbers are normalised by formatNumber when stored, so queries by number expect that form.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;

/**
 * The app's own store: the call log, the SMS threads and the money transactions. Numbers are kept
 * in the form formatNumber gives. Cursors it returns follow the changes made through it.
 *
 * Call type: 0 outgoing, 1 incoming, 2 missed, 3 call-through. Message type: 1 failed, 2 pending,
 * any other sent or received. Transaction status: 1 success, 0 failed, any other pending.
 */
public class CallLogManager extends SQLiteOpenHelper {

    /**
     * These uris only name the tables for change notifications: follow registers cursors on them
     * and changed fires them.
     */
    public static final Uri CALLS_URI = Uri.parse("content://database.CallLogManager/calls");
    public static final Uri MESSAGES_URI = Uri.parse("content://database.CallLogManager/messages");
    public static final Uri TRANSACTIONS_URI = Uri.parse("content://database.CallLogManager/transactions");

    private static CallLogManager instance;
    private final Context context;

    /**
     * The name "calllog.db" and version 1 fix the database file; onCreate runs only when that file
     * does not exist yet.
     */
    private CallLogManager(Context context) {
        super(context, "calllog.db", null, 1);
        this.context = context;
    }

    public static synchronized CallLogManager getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the shared instance from pinning an activity.
            instance = new CallLogManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER, mininsec INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, content TEXT,"
                + " date INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER,"
                + " number TEXT, amount TEXT, status INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Digits only, e.g. "+1 (555) 123-4567" gives "15551234567". */
    public String formatNumber(String number) {
        // "\\D" matches any non-digit, so a leading "+" is dropped, making "+44 20" and "44 20"
        // the same key; input with no digits gives "".
        return number.replaceAll("\\D", "");
    }

    /**
     * setNotificationUri makes the cursor report changes to uri to its observers; the same cursor
     * is returned for chaining.
     */
    private Cursor follow(Cursor cursor, Uri uri) {
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    /**
     * A null observer means no observer is skipped, so every cursor registered on uri through
     * follow is told.
     */
    private void changed(Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    // Calls

    /** Logs a call; duration in milliseconds, minInSec the seconds of a billed minute. */
    public void addCall(String number, int type, long duration, int minInSec) {
        ContentValues values = new ContentValues();
        values.put("number", formatNumber(number));
        values.put("type", type);
        values.put("date", System.currentTimeMillis());
        values.put("duration", duration);
        values.put("mininsec", minInSec);
        getWritableDatabase().insert("calls", null, values);
        // Notifying after the insert lets requerying cursors see the new row.
        changed(CALLS_URI);
    }

    /** Newest first, at most limit rows. */
    public Cursor getCalls(String selection, String[] selectionArgs, int limit) {
        // limit becomes the LIMIT clause text; selection and selectionArgs pass straight through
        // to the query.
        return follow(getReadableDatabase().query("calls", null, selection, selectionArgs, null, null,
                "date DESC", String.valueOf(limit)), CALLS_URI);
    }

    /** The number of the latest outgoing call, "" when there is none. */
    public String getLastDialedNumber() {
        // Types 0 (outgoing) and 3 (call-through) both count as dialed; only the newest row by
        // date is read.
        Cursor cursor = getReadableDatabase().query("calls", new String[]{"number"}, "type = ? OR type = ?",
                new String[]{"0", "3"}, null, null, "date DESC", "1");
        String number = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return number;
    }

    /** ids: comma-separated row ids, e.g. "3,7,12". */
    public void deleteByIds(String ids) {
        String[] idList = ids.split(",");
        // One "?" per id keeps the ids as bound arguments: "3,7,12" gives "_id IN (?,?,?)" with
        // the arguments "3", "7" and "12".
        getWritableDatabase().delete("calls", "_id IN (" + TextUtils.join(",", Collections.nCopies(idList.length, "?")) + ")", idList);
        changed(CALLS_URI);
    }

    public void clearAll() {
        getWritableDatabase().delete("calls", null, null);
        changed(CALLS_URI);
    }

    // Messages

    /** Stores a message of the thread of number and returns its id. */
    public long addMessage(String number, String content, int type) {
        ContentValues values = new ContentValues();
        values.put("number", formatNumber(number));
        values.put("content", content);
        values.put("date", System.currentTimeMillis());
        values.put("type", type);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long id = getWritableDatabase().insert("messages", null, values);
        changed(MESSAGES_URI);
        return id;
    }

    public void updateMessageType(long id, int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        getWritableDatabase().update("messages", values, "_id = ?", new String[]{String.valueOf(id)});
        changed(MESSAGES_URI);
    }

    /** The latest limit messages of the thread, oldest first. */
    public Cursor getMessages(String number, int limit) {
        // The inner query takes the newest limit rows and the outer one puts them back in date
        // order, with _id breaking ties. For messages A, B, C and limit 2 the result is B then C.
        // number is compared as given, so it must already be in formatNumber form.
        return follow(getReadableDatabase().rawQuery("SELECT * FROM (SELECT * FROM messages WHERE number = ?"
                + " ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id",
                new String[]{number, String.valueOf(limit)}), MESSAGES_URI);
    }

    public String getMessageContent(String id) {
        Cursor cursor = getReadableDatabase().query("messages", new String[]{"content"}, "_id = ?",
                new String[]{id}, null, null, null);
        // null when no message has that id.
        String content = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return content;
    }

    public void deleteMessage(String id) {
        getWritableDatabase().delete("messages", "_id = ?", new String[]{id});
        changed(MESSAGES_URI);
    }

    public void deleteThread(String number) {
        // number must be in formatNumber form to match the stored rows.
        getWritableDatabase().delete("messages", "number = ?", new String[]{number});
        changed(MESSAGES_URI);
    }

    // Money transactions

    public void addTransaction(int transactionId, String number, String amount, int status) {
        ContentValues values = new ContentValues();
        values.put("transactionid", transactionId);
        values.put("number", formatNumber(number));
        values.put("amount", amount);
        values.put("status", status);
        values.put("date", System.currentTimeMillis());
        getWritableDatabase().insert("transactions", null, values);
        changed(TRANSACTIONS_URI);
    }

    /** All transactions, newest first. */
    public Cursor getTransactions() {
        return follow(getReadableDatabase().query("transactions", null, null, null, null, null, "date DESC"),
                TRANSACTIONS_URI);
    }

    /** Ids of the transactions whose status is neither success nor failed. */
    public String[] getPendingTransactionIds() {
        Cursor cursor = getReadableDatabase().query("transactions", new String[]{"transactionid"},
                "status != ? AND status != ?", new String[]{"1", "0"}, null, null, null);
        // The array is sized by getCount and filled in row order, one id per row.
        String[] ids = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getString(0);
        }
        cursor.close();
        return ids;
    }

    public void updateTransactionStatus(int transactionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matches on transactionid rather than _id, so every row carrying that id gets the new
        // status.
        getWritableDatabase().update("transactions", values, "transactionid = ?",
                new String[]{String.valueOf(transactionId)});
        changed(TRANSACTIONS_URI);
    }
}
