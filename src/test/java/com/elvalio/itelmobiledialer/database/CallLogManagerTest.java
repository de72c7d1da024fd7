/*
 * Exercises CallLogManager through its public calls on an instance taken anew for each test,
 * reading results as return values or as cursors flattened by rows into strings that can be
 * compared. The tests cover which call counts as last dialled, deletion by a comma-separated id
 * list, messages of one thread with a limit, and which transaction statuses count as pending.
 * Inserts are spaced by short sleeps, which keeps their order in time clear for the latest-first
 * results asserted here.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.CallLogManager;

/** The rules of the app's store that the call log, SMS threads and transaction log rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallLogManagerTest {

    private CallLogManager store;

    @Before
    public void freshStore() {
        TestApp.newProcess();
        // The store is looked up after TestApp.newProcess, so each test gets it as a new process
        // would rather than as an earlier test left it.
        store = CallLogManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The rows of a cursor as "column0,column1;..." of the given columns. */
    private static String rows(Cursor cursor, String... columns) {
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (String column : columns) {
                rows.append(cursor.getString(cursor.getColumnIndexOrThrow(column))).append(',');
            }
            // Turns each row's trailing comma into a semicolon, so two columns give "two,2;" and
            // one gives "other;"; a cursor with no rows yields the empty string.
            rows.setCharAt(rows.length() - 1, ';');
        }
        // Closes the cursor it consumed, so callers can pass cursors straight from the store.
        cursor.close();
        return rows.toString();
    }

    @Test
    public void lastDialedIsTheLatestOutgoingCallInDigits() throws Exception {
        // With no calls logged the last dialled number is the empty string, not null.
        assertEquals("", store.getLastDialedNumber());
        store.addCall("+1 (555) 010-1", 0, 1000, 60);
        // The number is reduced to its digits: "+1 (555) 010-1" becomes "15550101".
        assertEquals("15550101", store.getLastDialedNumber());
        Thread.sleep(5);
        // Type 3 is logged after the type 0 call, so it takes over as the last dialled number.
        store.addCall("5550102", 3, 0, 60);
        Thread.sleep(5);
        store.addCall("5550103", 1, 0, 60);
        store.addCall("5550104", 2, 0, 60);
        // Incoming and missed calls are not dialled; a call-through is.
        assertEquals("5550102", store.getLastDialedNumber());
    }

    @Test
    public void deleteByIdsDeletesExactlyTheListedCalls() throws Exception {
        for (int i = 1; i <= 4; i++) {
            store.addCall("555010" + i, 0, 0, 60);
            Thread.sleep(2);
        }
        // An empty selection (delete pressed with no row checked) deletes nothing.
        store.deleteByIds("");
        assertEquals(4, store.getCalls(null, null, 50).getCount());
        // Ids are taken as numbered from 1 in insertion order, so 1 and 3 are 5550101 and 5550103,
        // and the two left come back newest first.
        store.deleteByIds("1,3");
        assertEquals("5550104;5550102;", rows(store.getCalls(null, null, 50), "number"));
    }

    @Test
    public void messagesOfAThread() {
        // Three spellings of one number fall in the same thread, "15550101", as the later
        // getMessages calls show.
        long first = store.addMessage("+1 555 0101", "one", 2);
        store.addMessage("1-555-0101", "two", 2);
        store.addMessage("15550101", "three", 2);
        store.addMessage("5550199", "other", 0);
        // Changes the first message's type from 2 to 1, which the full listing shows as "one,1".
        store.updateMessageType(first, 1);
        // The latest two of the thread, oldest first.
        assertEquals("two,2;three,2;", rows(store.getMessages("15550101", 2), "content", "type"));
        assertEquals("one,1;two,2;three,2;", rows(store.getMessages("15550101", 10), "content", "type"));
        // Deleting one thread leaves the messages of other numbers alone.
        store.deleteThread("15550101");
        assertEquals("", rows(store.getMessages("15550101", 10), "content"));
        assertEquals("other;", rows(store.getMessages("5550199", 10), "content"));
    }

    @Test
    public void pendingTransactionsAreNeitherSucceededNorFailed() {
        store.addTransaction(11, "5550101", "10", 2);
        store.addTransaction(12, "5550102", "20", 1);
        store.addTransaction(13, "5550103", "30", 0);
        store.addTransaction(14, "5550104", "40", 3);
        // Of statuses 2, 1, 0 and 3, only 2 and 3 count as pending; ids come back as strings in
        // insertion order.
        assertArrayEquals(new String[]{"11", "14"}, store.getPendingTransactionIds());
        store.updateTransactionStatus(11, 0);
        store.updateTransactionStatus(14, 1);
        // Once both are set to 0 or 1 none remain, and the result is an empty array rather than
        // null.
        assertArrayEquals(new String[0], store.getPendingTransactionIds());
    }
}
