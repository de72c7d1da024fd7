/*
 * Fills the log with 52 calls, then checks the tab's first page of 50 rows, the header and icons
 * of the newest rows, paging on scroll, opening a row in the dial pad, copying a number, and
 * deleting selected rows and then all rows. settle() follows each action because the list is
 * filled by background loaders.
 */
package com.elvalio.itelmobiledialer.calllog;

import static com.elvalio.itelmobiledialer.TestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestApp;
import com.elvalio.itelmobiledialer.dialer.CallLogActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import database.CallLogManager;

/** The call-log tab of RootActivity, over calls logged as the engine logs them. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static int icon(ListView list, int row) {
        // Drawables are told apart by the resource id Robolectric records when they were inflated.
        return shadowOf(list.getChildAt(row).findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId();
    }

    @Test
    public void callLogShowsPagesOpensInDialPadAndDeletes() throws Exception {
        TestApp.saveAccount("1001", "secret", "7");
        RootActivity root = TestApp.start();
        CallLogManager log = CallLogManager.getInstance(root);
        for (int i = 0; i < 50; i++) {
            // The type argument sets the icon: 0 outgoing, 1 incoming, 2 missed, as the assertions
            // below show.
            log.addCall("6000" + i, 0, 0, 60);
        }
        // The short sleeps give each later call a later time, so the newest-first order is fixed.
        Thread.sleep(5);
        log.addCall("5550201", 2, 0, 60);
        Thread.sleep(5);
        // 3725000 ms is 3725 s, which the row shows as 1h:02m:05s.
        log.addCall("+1 555 0202", 1, 3725000, 60);

        root.getTabHost().setCurrentTab(2);
        settle();
        CallLogActivity screen = (CallLogActivity) root.getCurrentActivity();
        ListView list = screen.findViewById(R.id.list_call_logs);
        assertEquals(50, list.getCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.header_spec).getVisibility());
        assertEquals("Today", text(list, 0, R.id.header));
        // The '+' and spaces of "+1 555 0202" are dropped in the row.
        assertEquals("15550202", text(list, 0, R.id.pcl_name));
        assertEquals("Duration: 1h:02m:05s", text(list, 0, R.id.pcl_duration));
        assertEquals(R.drawable.incoming, icon(list, 0));
        // Only the first row of a day shows the date header.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header_spec).getVisibility());
        assertEquals(R.drawable.missed, icon(list, 1));
        assertEquals(R.drawable.outgoing, icon(list, 2));

        // Scrolling to the last row loads the next page.
        list.setSelection(49);
        settle();
        // 50 + 2 rows once the second page has arrived.
        assertEquals(52, list.getCount());

        list.setSelection(0);
        settle();
        list.getChildAt(0).findViewById(R.id.log_item).performClick();
        settle();
        assertEquals("15550202", ((ITelMobileDialerGUI) root.getCurrentActivity()).numberView.getText().toString());

        // Clicking the row moved to the dial-pad tab, so the log tab is opened again.
        root.getTabHost().setCurrentTab(2);
        settle();
        // A long press offers Copy (first) and Delete; Copy puts the row's number on the clipboard.
        list.getChildAt(1).findViewById(R.id.log_item).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) root.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5550201", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Delete mode shows a checkbox on each row; rows 0 and 1, the incoming and missed calls,
        // are checked, leaving the 50 outgoing ones.
        shadowOf(screen).clickMenuItem(R.id.delete);
        settle();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.item_select)).setChecked(true);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.item_select)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.deleteOK);
        settle();
        assertEquals(50, list.getCount());
        assertEquals(R.drawable.outgoing, icon(list, 0));

        // Select all, then delete: the whole log goes.
        shadowOf(screen).clickMenuItem(R.id.delete);
        screen.findViewById(R.id.edit_option_select_all).performClick();
        // The action button deletes whatever is selected, here every row.
        screen.findViewById(R.id.take_action).performClick();
        settle();
        assertEquals(0, list.getCount());
    }
}
