/*
 * Runs the money transfer screens against MoneyServerStandIn, started on the port from
 * money_server_port with an example data file and stopped after each test. Each test opens the
 * money screen from the dial pad's more page, then drives the transaction log, the form and the
 * confirmation page by clicks. Because the server's answers arrive asynchronously, until
 * alternates idling the main looper with short sleeps until a supplied value appears. The tests
 * cover the server's summary, the logged result and its colour, switching country after going
 * back, reloading a pending transfer and refused passwords.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import stubs.money.MoneyServerStandIn;

/** The transfer and the transaction log (pending reload) against the money server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {

    private MoneyServerStandIn server;
    private ITelMobileDialerGUI pad;
    private MoneyTransferActivity money;

    @Before
    public void setUp() throws Exception {
        TestApp.saveAccount("1001", "secret", "7");
        // The money session outlives tests like the app's other singletons (TestApp.newProcess).
        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        // The server listens on the port the app reads from money_server_port, so the app reaches
        // it with no other setup.
        server = MoneyServerStandIn.start(RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.money_server_port), "stubs/money/example-data.txt");
        pad = (ITelMobileDialerGUI) TestApp.start().getCurrentActivity();
        money = open();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The dial pad's "more" page opens the money screen. */
    private MoneyTransferActivity open() {
        // The more page and then the money screen are each built from the next started Intent.
        pad.onMoreClick(null);
        next(MorePageActivity.class).onMoneyTransfer(null);
        return next(MoneyTransferActivity.class);
    }

    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main thread until the server's answers give a value (not null or false). */
    private static <T> T until(Supplier<T> value) {
        // Each of the 250 rounds idles 20 ms of looper time and then sleeps 20 ms of real time,
        // about 5 s of real time before it fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            // Null or Boolean.FALSE means not ready; anything else, such as a view or true, is
            // returned.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            LockSupport.parkNanos(20_000_000);
        }
        throw new AssertionError("no answer");
    }

    private void click(int id) {
        money.findViewById(id).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(money.getWindow().getDecorView(), id);
    }

    private Object page() {
        return money.getSupportFragmentManager().findFragmentById(R.id.money_transfer_container);
    }

    /** New transfer from the log: the form fills from the server, the user types and submits. */
    private TransferDialogFragment submit(String number, String amount) {
        click(R.id.new_money_transfer);
        return submitForm(number, amount);
    }

    private TransferDialogFragment submitForm(String number, String amount) {
        // The form is ready once the account type spinner exists and has entries filled from the
        // server.
        until(() -> money.findViewById(R.id.account_type) != null
                && ((Spinner) money.findViewById(R.id.account_type)).getCount() > 0);
        ((TextView) money.findViewById(R.id.transaction_number)).setText(number);
        ((TextView) money.findViewById(R.id.amount)).setText(amount);
        click(R.id.submit_button);
        // Submitting is done once the container holds the confirmation fragment.
        until(() -> page() instanceof TransferDialogFragment);
        return (TransferDialogFragment) page();
    }

    private void confirm(TransferDialogFragment page, String password) {
        click(R.id.confirm_button);
        // The password goes into the dialog that confirm_button opened, and then its OK is
        // pressed.
        page.confirmationPassword.setText(password);
        page.passwordDialog.findViewById(R.id.ok_button).performClick();
    }

    /** OK on the transfer's result brings the log back; returns its newest row. */
    private View result(String remarkEnd) {
        // The transfer's progress dialog shows first; the result comes after the server's answer.
        AlertDialog dialog = until(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                ? null : ShadowAlertDialog.getLatestAlertDialog());
        // The message must end with the given remark, such as "completed" or "is pending"; the
        // full message is the assertion's failure text.
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().endsWith(remarkEnd));
        // OK dismisses the result and brings the transaction log back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return newest();
    }

    private View newest() {
        ListView log = until(() -> money.findViewById(R.id.money_transfer_history));
        // Waits for at least two rows and reads position 1, which these tests take as the newest
        // transfer; position 0 is never read.
        until(() -> log.getAdapter() != null && log.getAdapter().getCount() > 1);
        // getView builds the row anew, so each call to newest reflects the adapter's current data.
        return log.getAdapter().getView(1, null, log);
    }

    @Test
    public void transferShowsTheServerSummaryAndIsLogged() {
        TransferDialogFragment page = submit("01711000001", "100");
        // The label and the total of 101.50 for an amount of 100 come from the server's answer.
        assertEquals("Amount (BDT)", text(R.id.amount_label));
        assertEquals("101.50", text(R.id.total_cost));
        assertTrue(text(R.id.money_transfer_confirmation_message_holder).contains("Mobile wallet (Personal)"));
        confirm(page, "secret");
        View row = result("completed");
        assertEquals("01711000001", text(row, R.id.pcl_name));
        assertEquals("Success", text(row, R.id.pcl_type));
        // A successful row is coloured appGreen.
        assertEquals(money.getResources().getColor(R.color.appGreen),
                ((TextView) row.findViewById(R.id.pcl_type)).getCurrentTextColor());
    }

    /** Bank deposit (Bangladesh's second service), back from its confirmation, then Nepal, which has one service. */
    @Test
    public void backFromConfirmationToACountryWithFewerServices() {
        click(R.id.new_money_transfer);
        // The transaction type spinner first lists Bangladesh's two services; index 1 is the bank
        // deposit.
        Spinner bangladesh = until(() -> money.findViewById(R.id.transaction_type));
        until(() -> bangladesh.getCount() == 2);
        bangladesh.setSelection(1);
        submitForm("01711000004", "100");
        // Back from the confirmation returns to the country page.
        click(R.id.back_button);
        until(() -> page() instanceof CountryTransferFragment);
        ((Spinner) money.findViewById(R.id.country_name)).setSelection(1);
        Spinner nepal = money.findViewById(R.id.transaction_type);
        until(() -> nepal.getCount() == 1);
        assertEquals("Mobile wallet", nepal.getSelectedItem());
        assertEquals("Personal", ((Spinner) money.findViewById(R.id.account_type)).getSelectedItem());
    }

    @Test
    public void pendingTransferChangesOnReload() {
        // For this amount the server answers pending, unlike the 100 in the other tests.
        confirm(submit("01711000002", "1500"), "secret");
        assertEquals("Pending", text(result("is pending"), R.id.pcl_type));
        // After server.settle, the reload button fetches the pending statuses again, and the
        // newest row turns to Success.
        server.settle(1);
        click(R.id.reload_pending_transaction);
        until(() -> "Success".equals(text(newest(), R.id.pcl_type)));
    }

    @Test
    public void wrongPasswordIsRefused() {
        TransferDialogFragment page = submit("01711000003", "100");
        confirm(page, "guess");
        // A wrong password keeps the dialog open and shows the error text in the page.
        assertEquals(money.getString(R.string.password_is_not_correct), page.errorMessageHolder.getText().toString());
        assertTrue(page.passwordDialog.isShowing());
        // A password the server no longer takes: it ends the connection, and the app says so.
        server.account("1001", "changed", 5000);
        // A new money screen is opened so its next request goes out with the old password.
        money = open();
        click(R.id.new_money_transfer);
        // The server closing the connection shows up as the connection_closed_alert toast.
        until(() -> money.getString(R.string.connection_closed_alert).equals(ShadowToast.getTextOfLatestToast()));
    }
}
