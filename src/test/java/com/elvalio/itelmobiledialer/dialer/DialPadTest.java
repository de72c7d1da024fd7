/*
 * Drives the dial pad hosted by RootActivity through its views: keys found by their label, the
 * delete button, hardware key events, the paste popup and the call button. setUp sets the call
 * state to READY and saves an account before starting the app, then clears the call log so the
 * last-dialled lookup sees only this test's calls. Results are read back from the number text, the
 * status and balance views, the tones played and the activity Robolectric records as started.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestApp;
import com.google.common.collect.Iterables;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.live_call_76786.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import database.CallLogManager;

/** The dial pad and the local rules of placing a call. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

    private RootActivity root;
    private ITelMobileDialerGUI pad;

    @Before
    public void setUp() throws Exception {
        SIPProvider.callState = CallState.READY;
        TestApp.saveAccount("1001", "secret", "7");
        root = TestApp.start();
        pad = (ITelMobileDialerGUI) root.getCurrentActivity();
        // Cleared after start so that an empty-number press can restore only the number
        // callButtonRules logs.
        CallLogManager.getInstance(pad).clearAll();
    }

    /** The key of the pad labelled label. */
    private View key(String label) {
        // Walks each row of the key table and each key in it, comparing the key's textNumber
        // label; it fails the test rather than returning null when no key matches.
        ViewGroup rows = pad.findViewById(R.id.tableLayout);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                View key = row.getChildAt(k);
                if (((TextView) key.findViewById(R.id.textNumber)).getText().toString().equals(label)) {
                    return key;
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void keysEditTheNumber() {
        for (String label : new String[]{"1", "2", "9", "*", "#"}) {
            key(label).performClick();
        }
        // A long press on 0 types "+" instead of "0".
        key("0").performLongClick();
        assertEquals("129*#+", pad.getNumberText());
        // Delete removes only the last character: "129*#+" becomes "129*#".
        pad.findViewById(R.id.delete).performClick();
        assertEquals("129*#", pad.getNumberText());
        // A hardware key, through the launcher's window: typed once, with its tone.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
        assertEquals("129*#7", pad.getNumberText());
        // The last tone in Robolectric's record of played tones is the DTMF tone of the key
        // pressed.
        assertEquals(ToneGenerator.TONE_DTMF_7, Iterables.getLast(ShadowToneGenerator.getPlayedTones()).type());
        // A long press on delete clears the whole number.
        pad.findViewById(R.id.delete).performLongClick();
        assertEquals("", pad.getNumberText());

        // Paste over part of the number: the clip takes the selection's place, the cursor after it.
        pad.setNumberText("123456");
        pad.numberView.setSelection(1, 5);
        ((ClipboardManager) pad.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("n", "9"));
        // A long press on the number field opens tooltipPopup, and its paste button does the
        // paste.
        pad.numberView.performLongClick();
        pad.tooltipPopup.getContentView().findViewById(R.id.paste_button).performClick();
        // Selection 1 to 5 covers "2345" of "123456"; pasting "9" gives "1" + "9" + "6" = "196",
        // and the cursor lands at 2, just after the clip.
        assertEquals("196", pad.getNumberText());
        assertEquals(2, pad.numberView.getSelectionStart());
    }

    @Test
    public void callButtonRules() {
        View call = pad.findViewById(R.id.call);
        // Over 22 digits: refused with a message, the number stays and the header keeps the balance line.
        pad.setNumberText("12345678901234567890123");
        // The number has 23 digits, one more than the 22 allowed.
        call.performClick();
        assertEquals(pad.getString(R.string.dialed_number_too_long), ((TextView) pad.findViewById(R.id.status)).getText().toString());
        // Runs pending main-thread work before checking that the number and the header's balance
        // text are unchanged.
        TestApp.idle();
        assertEquals("12345678901234567890123", pad.getNumberText());
        assertEquals(ITelMobileDialerGUI.balanceText, ((TextView) root.findViewById(R.id.balance)).getText().toString());
        // No activity was started, so no call screen opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Empty: the last dialled number comes back from the call log, no call.
        CallLogManager.getInstance(pad).addCall("+1 (555) 0100", 0, 0, 60);
        pad.setNumberText("");
        call.performClick();
        TestApp.idle();
        assertEquals("15550100", pad.getNumberText());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A number: startcall reaches the engine, which opens the outgoing call screen.
        call.performClick();
        TestApp.idle();
        assertEquals("", pad.getNumberText());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), started.getComponent().getClassName());
        // These extras tell the call screen that the call is outgoing from the dialer and which
        // number was dialled.
        assertEquals("outgoing", started.getStringExtra("from_dialer"));
        assertEquals("15550100", started.getStringExtra("number"));
    }
}
