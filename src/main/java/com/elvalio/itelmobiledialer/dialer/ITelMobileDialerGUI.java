/*
 * Dialpad screen of the dialer, hosted inside a parent activity that the code always casts to
 * RootActivity. It builds a twelve-key pad, keeps the typed number in a NumberView, and turns
 * button presses, hardware keys and a few broadcast keys into local broadcast intents that ask for
 * a call, a call-through, a video call or a rejection. Other components change what the screen
 * shows by sending local broadcasts to MessageReceiver, which routes each one to a setter here.
 * Balance, registration and currency come from static fields of SIPProvider, and balanceText and
 * firstLaunch are static too, so they outlive one instance. The receiver is registered in onCreate
 * and removed in onDestroy, which also stops the website rotation.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;

import broadcast.LocalBroadcastHelper;
import database.CallLogManager;
import helpers.DialerStartupTask;
import helpers.EmptyCredentialClickListener;
import helpers.IntentFactory;
import logging.AppLogger;
import startup.ServiceInitializer;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityThemeUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.itelmobiledialer.util.PickedContactHelper;
import com.elvalio.itelmobiledialer.util.DtmfPlayer;
import com.elvalio.mobiledialer.live_call_76786.R;

public class ITelMobileDialerGUI extends BaseActivity implements View.OnLongClickListener {

    /**
     * Buttons of the long-press popup, looked up again from the freshly inflated layout on each
     * long press of the number field.
     */
    Button copyButton;
    Button pasteButton;
    Button selectAllButton;
    /**
     * Holds the popup from the latest long press only; the copy and paste handlers dismiss
     * whatever this field points to when they run.
     */
    PopupWindow tooltipPopup;

    public SharedPreferences prefs;
    /**
     * Set just before the app closes; once true, websiteRotator stops posting itself again.
     */
    private boolean closing;
    String pendingNumber;
    /**
     * Static, so the last balance line survives a new instance; onCreate pushes it back into the
     * balance view.
     */
    public static String balanceText;
    /**
     * Status-line text, set by resetDisplay and showInfoMessage and shown by onCreate.
     */
    private String infoText;
    public static boolean active = true;
    /**
     * When true, onCreate does not schedule the delayed startup task.
     */
    public static boolean firstLaunch;
    /**
     * Set when the user leaves for Wi-Fi settings from the no-network dialog; the next onResume
     * retries the connection once and clears it.
     */
    private boolean restoreOnResume = false;

    private TextView rateView;
    private TextView durationView;
    private TextView operatorView;
    private TextView statusView;
    private TextView balanceView;

    private TextView websiteView;
    /**
     * Bound to the main looper; it runs the startup task, the website rotation and the posted rate
     * and duration update.
     */
    public Handler uiHandler;
    public NumberView numberView;
    private View callButton;

    DtmfPlayer dtmfPlayer;

    /**
     * Registered in onCreate for the dialpad action and unregistered in onDestroy.
     */
    private BroadcastReceiver messageReceiver = new MessageReceiver();

    /**
     * Only the first key found in this if-else chain is acted on, so an intent carrying several
     * keys is handled by the earliest one in this order; an intent with no extras is ignored.
     */
    private final class MessageReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                    // Clears rate, duration and number, and recomputes the balance and status
                    // strings from SIPProvider without writing them to their views.
                    resetDisplay();
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    // Stores the text as the static balance line, shows it, and forwards it to the
                    // parent.
                    updateBalanceTitle(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                    AppLogger.logFormatted("called update blance:  %s", extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumberText(extras.getString("com.elvalio.itelmobiledialer.message.update_number"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                    showInfoMessage(extras.getString("com.elvalio.itelmobiledialer.message.update_info"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                    setOperatorName(extras.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                    updateOperatorWebsite();
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumberText("");
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    setStatusText(extras.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    ((RootActivity) getParent()).setRegistrationImage(
                            extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                    // Enables or disables the call button from the boolean extra; a missing value
                    // reads as false.
                    setCallButtonEnabled(extras.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
                } else if (extras.containsKey("rate_duration")) {
                    // The extra holds the rate as text; updateRateDuration derives the remaining
                    // talk time from it and the balance.
                    updateRateDuration(extras.getString("rate_duration"));
                } else if (extras.containsKey("startcall")) {
                    // A broadcast call request goes through the same length, empty-number and
                    // routing checks as the call button.
                    placeCall(extras.getString("startcall"));
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityThemeUtil.applyTheme(this);

        uiHandler = new Handler(getMainLooper());

        dtmfPlayer = new DtmfPlayer();

        ServiceInitializer.initialize(this, LoaderManager.getInstance(this));

        KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);

        // Renames the thread that runs onCreate, which is the main thread, to "GUI Thread".
        Thread.currentThread().setName("GUI Thread");

        // Private preference file; placeCall reads the call-routing choice from it.
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // Only intents sent through LocalBroadcastHelper with this action reach messageReceiver.
        LocalBroadcastHelper.getInstance(this)
                .registerReceiver(messageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        setContentView(R.layout.activity_mobile_dialer_gui);
        BrandingImageManager.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);
        // A long press on delete runs this activity's onLongClick, which empties the whole number.
        findViewById(R.id.delete).setOnLongClickListener(this);
        // When a hardware keyboard is present and the screen is in landscape, the on-screen keypad
        // is hidden and digits arrive through dispatchKeyEvent and onKeyDown instead.
        if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }
        callButton = findViewById(R.id.call);
        operatorView = (TextView) findViewById(R.id.operator);
        statusView = (TextView) findViewById(R.id.status);
        balanceView = (TextView) findViewById(R.id.info);
        numberView = (NumberView) findViewById(R.id.number);
        // Counts buttons across all rows in layout order, starting at 1; a thirteenth or later
        // button keeps its layout labels but still gets both listeners.
        int dialCount = 1;
        TextView letterView;
        ViewGroup dialRow;
        TextView numberDialView;
        View dialButton;
        ViewGroup dialPad = (LinearLayout) findViewById(R.id.tableLayout);
        // Walks rows, then the buttons in each row; with four rows of three, the first button of
        // the third row gets count 7 and so the labels "7" and "PQRS".
        for (int row = 0; row < dialPad.getChildCount(); ++row) {
            dialRow = (LinearLayout) dialPad.getChildAt(row);
            for (int j = 0; j < dialRow.getChildCount(); ++j) {
                dialButton = dialRow.getChildAt(j);
                numberDialView = (TextView) dialButton.findViewById(R.id.textNumber);

                letterView = (TextView) dialButton.findViewById(R.id.textLetter);
                // Buttons are labelled in layout order: 1-9, then *, 0 and #
                switch (dialCount) {
                    case 1:
                        numberDialView.setText("1");
                        letterView.setText("");
                        break;
                    case 2:
                        numberDialView.setText("2");
                        letterView.setText("ABC");
                        break;
                    case 3:
                        numberDialView.setText("3");
                        letterView.setText("DEF");
                        break;
                    case 4:
                        numberDialView.setText("4");
                        letterView.setText("GHI");
                        break;
                    case 5:
                        numberDialView.setText("5");
                        letterView.setText("JKL");
                        break;
                    case 6:
                        numberDialView.setText("6");
                        letterView.setText("MNO");
                        break;
                    case 7:
                        numberDialView.setText("7");
                        letterView.setText("PQRS");
                        break;
                    case 8:
                        numberDialView.setText("8");
                        letterView.setText("TUV");
                        break;
                    case 9:
                        numberDialView.setText("9");
                        letterView.setText("WXYZ");
                        break;
                    case 10:
                        numberDialView.setText("*");
                        letterView.setText("");
                        break;
                    case 11:
                        numberDialView.setText("0");
                        letterView.setText("+");
                        break;
                    case 12:
                        numberDialView.setText("#");
                        letterView.setText("");
                        break;
                    default:
                        break;
                }
                // Each key gets its own click and long-click listener instances, bound to this
                // activity.
                dialButton.setOnClickListener(new DialPadClickListener(this));
                dialButton.setOnLongClickListener(new DialPadLongClickListener(this));
                dialCount++;
            }
        }

        // Replaces the system text-selection menu of the number field with
        // NumberActionModeCallback.
        numberView.setCustomSelectionActionModeCallback(new NumberActionModeCallback());
        numberView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new popup and layout are built on every long press, so the button fields above
                // are rebound each time.
                tooltipPopup = new PopupWindow(getApplicationContext());
                LayoutInflater inflater
                        = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.tooltip_layout, null);


                tooltipPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                tooltipPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

                tooltipPopup.setFocusable(true);
                tooltipPopup.setContentView(layout);
                tooltipPopup.setBackgroundDrawable(new BitmapDrawable());

                // Screen coordinates of the number field, used as the anchor rectangle for placing
                // the popup.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                Rect anchorRect = new Rect(
                        location[0],
                        location[1],
                        location[0] + v.getWidth(),
                        location[1] + v.getHeight());

                // The layout is measured before showing so its width and height can be used to
                // centre it.
                layout.measure(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                int popupHeight = layout.getMeasuredHeight();
                int popupWidth = layout.getMeasuredWidth();
                int margin = 20;

                // Centres the popup horizontally on the field and puts its top 20 pixels below the
                // field's vertical centre; for a field at left 100, top 500, 400 wide and 120
                // high, and a popup 200 wide, x is 300 - 100 = 200 and y is 620 - (60 - 20) = 580.
                x = anchorRect.centerX() - (popupWidth / 2);
                y = anchorRect.bottom - ((anchorRect.height() / 2) - margin);
                tooltipPopup.showAtLocation(
                        v,
                        Gravity.NO_GRAVITY, x, y
                );



                // Copies only a non-empty selection and shows a toast; the popup closes whether or
                // not anything was copied.
                copyButton = (Button) layout.findViewById(R.id.copy_button);
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int selectionStartIndex = numberView.getSelectionStart();
                        int selectionEndIndex = numberView.getSelectionEnd();

                        if (selectionEndIndex != selectionStartIndex) {
                            // The selected range of the current number text becomes a plain-text
                            // clip.
                            String selectedText = numberView.getText().toString().substring(selectionStartIndex, selectionEndIndex);
                            try {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text", selectedText);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        tooltipPopup.dismiss();
                    }
                });


                // Reads the clipboard and splices its text into the number through
                // pasteIntoNumber; a read that throws also closes the popup without pasting.
                pasteButton = (Button) layout.findViewById(R.id.paste_button);
                pasteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager manager;
                        String textData = "";

                        try {
                            manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = manager.getPrimaryClip();
                            // An empty clipboard, or a clip with no text, closes the popup and
                            // leaves the number untouched.
                            if (clipData == null) {
                                tooltipPopup.dismiss();
                                return;
                            }

                            // From a clip with several items, only the first one is pasted.
                            ClipData.Item itemData = clipData.getItemAt(0);
                            textData = itemData.getText().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            tooltipPopup.dismiss();
                            return;
                        }

                        pasteIntoNumber(textData);

                        tooltipPopup.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();

                    }
                });

                // Selecting all leaves the popup open, so copy or paste can follow on the new
                // selection.
                selectAllButton = (Button) layout.findViewById(R.id.select_all_button);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        numberView.selectAll();

                    }
                });

                return true;
            }
        });
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // An emptied field clears the rate and duration lines; any other change, such as
                // each typed digit, passes the full number to the parent.
                if (getNumberText().length() == 0) {
                    rateView.setText("");
                    durationView.setText("");
                } else {

                    ((RootActivity) getParent()).onNumberChanged(getNumberText());
                }
            }
        });
        websiteView = (TextView) findViewById(R.id.website);

        rateView = (TextView) findViewById(R.id.rate);
        durationView = (TextView) findViewById(R.id.duration);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.durationHolder);
        // Focus goes to the number field so typed keys land there.
        numberView.requestFocus();
        // resetDisplay recomputes balanceText and infoText first; the next lines then push
        // operator, website, balance and status into their views and forward the balance to the
        // parent.
        resetDisplay();
        setOperatorName(((RootActivity) getParent()).getOperatorName());
        updateOperatorWebsite();
        updateBalanceTitle(balanceText);
        setStatusText(infoText);

        // The startup task runs 10 seconds after creation, on the main looper. Under the
        // first-launch settings it does not run: they ask for a missing account when they close.
        if (!firstLaunch) {
            uiHandler.postDelayed(new DialerStartupTask(this), 10000L);
        }
    }

    /**
     * Handles the add-contact, call and delete buttons; after any of them focus returns to the
     * number field.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_contact) {
            // Opens the system insert-or-edit contact screen with the current number filled in as
            // the phone.
            Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            i.putExtra(ContactsContract.Intents.Insert.PHONE, getNumberText());
            startActivity(i);
        } else if (id == R.id.call) {
            placeCall(getNumberText());
        } else if (id == R.id.delete) {
            // Locks on the activity, the same monitor as the synchronized number methods, so a
            // deletion does not interleave with appendDigit or setNumberText.
            synchronized (this) {
                numberView.deleteDigit();
            }
        }
        numberView.requestFocus();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.more, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The menu item opens MorePageActivity; the result of the superclass handler is still
        // returned.
        if (item.getItemId() == R.id.more) {
            startActivity(new Intent(this, MorePageActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    public void onMoreClick(View v) {
        startActivity(new Intent(this, MorePageActivity.class));
    }



    /**
     * A number longer than 22 characters is refused with a message; 22 passes and 23 does not. An
     * empty number places no call and instead fills in the last dialed number from the call log,
     * if there is one. Otherwise the saved routing choice decides between the routing dialog and a
     * direct "startcall" broadcast.
     */
    private void placeCall(String number) {
        if (number.length() > 22) {
            showInfoMessage(getString(R.string.dialed_number_too_long));
        } else if (number.length() == 0) {
            String latestNumber = CallLogManager.getInstance(this).getLastDialedNumber();
            if (latestNumber.length() != 0) {
                setNumberText(latestNumber);
            }
        } else {
            // The preference stores a view id of the routing choice; without a saved value it
            // defaults to not asking.
            int value = prefs.getInt("alwaysask", R.id.always_ask_no);
            if (value == R.id.always_ask_yes) {
                // The routing dialog's buttons call dispatchCallRequest with type 13 or 14,
                // reading the number field again at click time, so the field is not cleared here.
                showDialog(14);
            } else {
                sendDialerIntent("startcall", number);
                setNumberText("");
            }
        }
    }

    /**
     * Call type 1 and 13 (VoIP) send a voice call request, 14 a call-through request and 15 a
     * video call request. The number field is cleared whatever the type.
     */
    static void dispatchCallRequest(ITelMobileDialerGUI dialer, String number, int callType) {
        // A call type outside 1, 13, 14 and 15 sends nothing but still clears the number.
        switch (callType) {
            case 1:
            case 13:
                dialer.sendDialerIntent("startcall", number);
                break;
            case 14:
                dialer.sendDialerIntent("callthrough", number);
                break;
            case 15:
                dialer.sendDialerIntent("startvideocall", number);
                break;
        }
        dialer.setNumberText("");
    }

    /**
     * Builds the request through IntentFactory with this action name and number, and sends it
     * through LocalBroadcastHelper rather than as a system broadcast.
     */
    private void sendDialerIntent(String action, String number) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", action, number);
        LocalBroadcastHelper.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String number = null;
            switch (requestCode) {
                case 0:
                    number = PickedContactHelper.getInstance().getPhoneNumber(this.getApplicationContext(), data.getData());
                    if (number == null) {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Strips every non-digit, including a leading plus; "+1 (202) 555-0143"
                        // becomes "12025550143".
                        number = number.replaceAll("\\D", "");
                    }
                    break;
                case 2:
                    // The extra is turned into text with toString, so a non-string value still
                    // fills the field.
                    Object numberExtra = data.getExtras().get("number");
                    if (numberExtra == null) {
                        return;
                    }
                    number = numberExtra.toString();
                    break;
                case 15:
                    closing = true;
                    ((RootActivity) getParent()).exit();
                    finish();
                    return;
                default:
                    return;
            }
            setNumberText(number);
        }
    }

    /**
     * Clears the field only when the whole non-empty text is selected: for "123", a selection of
     * 0..3 clears it, 1..3 does not, and an empty field never passes because start equals end.
     */
    static void clearSelectedNumber(ITelMobileDialerGUI dialer) {
        int length = dialer.numberView.getText().length();
        int selStart = dialer.numberView.getSelectionStart();
        int selEnd = dialer.numberView.getSelectionEnd();
        if (selStart == 0 && selEnd == length && selStart != selEnd) {
            dialer.numberView.setText("");
        }
    }

    /**
     * Asks the parent to retry the connection while holding the activity's monitor.
     */
    static void retryConnection(ITelMobileDialerGUI dialer) {
        synchronized (dialer) {
            ((RootActivity) dialer.getParent()).retryConnection();
        }
    }

    /**
     * Synchronized on the activity like the other number edits; the text goes in through
     * NumberView.insertText.
     */
    final synchronized void appendDigit(String text) {
        numberView.insertText(text);
    }

    /** The paste of both the long-press popup and the action mode. */
    final void pasteIntoNumber(String textData) {
        // When the selection covers the whole text, the text is replaced and the caret goes to the
        // end; an empty field counts, as 0 - 0 equals length 0. Otherwise the paste is spliced
        // over the selection: "12345" with 1..3 selected and "99" pasted gives "1" + "99" + "45" =
        // "19945", caret at 1 + 2 = 3.
        int selectionStartIndex = numberView.getSelectionStart();
        int selectionEndIndex = numberView.getSelectionEnd();
        int oldTextLen = numberView.getText().length();
        if (selectionEndIndex - selectionStartIndex == oldTextLen) {
            numberView.setText(textData);
            numberView.setSelection(numberView.getText().length());
        } else {
            CharSequence oldText = numberView.getText().subSequence(0, oldTextLen);
            StringBuilder newText = new StringBuilder();

            newText.append(oldText, 0, selectionStartIndex);
            newText.append(textData);
            newText.append(oldText, selectionEndIndex, oldTextLen);

            numberView.setText(newText);
            numberView.setSelection(selectionStartIndex + textData.length());
        }
    }

    /**
     * Tone numbers follow onKeyDown: 0 to 9 for digits, 10 for star and 11 for hash.
     */
    final void playTone(int tone) {
        dtmfPlayer.playTone(tone);
    }

    public final void setCallButtonEnabled(boolean enable) {
        callButton.setEnabled(enable);
    }

    /**
     * Synchronized with the other number edits, so a read does not see a half-applied change.
     */
    public final synchronized String getNumberText() {
        return numberView.getText().toString();
    }

    /**
     * A rate equal to the localized "undefined" string, in any case, clears both lines. Otherwise
     * balance divided by rate gives minutes, split into whole minutes and seconds: balance 10 at
     * rate 4 gives 2.5, so 2 minutes and 30 seconds, shown as "2:30 min". If either string fails
     * to parse, "0:00 min" is shown.
     */
    public final void updateRateDuration(final String rate) {
        if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
            return;
        }
        float balance;

        float rateValue;

        float duration;

        float minutes;
        float seconds;
        try {
            balance = Float.parseFloat(SIPProvider.balance);
            rateValue = Float.parseFloat(rate);
            duration = balance / rateValue;


            AppLogger.log("Balance: " + SIPProvider.balance + " Rate: " + rate + " Duration: " + duration);
            minutes = (int) duration;
            seconds = (duration - minutes) * 60;

            AppLogger.log("Duration: " + duration + " Min: " + minutes + " Sec: " + seconds);
        } catch (NumberFormatException e) {
            minutes = 0.0f;
            seconds = 0.0f;
        }
        // Seconds below 10 get a leading zero, so 1 minute 3 seconds reads "1:03 min".
        final String durationText = "" + (int) minutes + ":" + (seconds < 10 ? "0" : "") + ((int) seconds) + " min";
        AppLogger.log("Duration:  %s", durationText);
        // The text is updated only while a number is typed, and the view change is posted to the
        // main looper.
        if (numberView.getText().length() != 0) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (TextUtils.isEmpty(durationText) && TextUtils.isEmpty(rate)) {
                        rateView.setText("");
                        durationView.setText("");
                    } else {
                        rateView.setText(getString(R.string.rate) + rate);
                        durationView.setText(getString(R.string.duration) + durationText);
                    }
                }
            });
        }
    }

    /**
     * SIPProvider balance and currency build the balance line, for example balance_colon + "12.50
     * USD"; an empty or absent balance gives an empty line. Registration picks the status text,
     * and any exception here is printed and dropped.
     */
    public final void resetDisplay() {
        try {
            if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
                balanceText = getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
            } else balanceText = "";

            if (SIPProvider.registered) {
                infoText = getString(R.string.registered);
            } else {
                infoText = "";
            }
            rateView.setText("");
            durationView.setText("");
            numberView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the caret at the end of the new text; an exception, such as from a null text, is only
     * logged as a warning.
     */
    public final synchronized void setNumberText(String text) {
        try {

            numberView.setText(text);
            numberView.setSelection(text.length());
        } catch (Exception e) {
            AppLogger.warn(e);
        }
    }

    /**
     * Stores the text in the shared static, shows it when the view exists, and always forwards it
     * to the parent.
     */
    public final void updateBalanceTitle(String text) {
        balanceText = text;
        if (balanceView != null) {
            balanceView.setText(text);
        }
        ((RootActivity) getParent()).updateBalance(balanceText);
        AppLogger.logFormatted("called updateBalanceTitle:  %s", text);
    }

    public final void setStatusText(String statusText) {
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Shows the message on the status line; the parent is then refreshed with the current balance
     * text.
     */
    public final void showInfoMessage(String message) {
        // infoText keeps the message so it can be restored to the status line later.
        infoText = message;
        setStatusText(infoText);
        ((RootActivity) getParent()).updateBalance(balanceText);
    }

    public final void setOperatorName(String name) {
        if (operatorView != null) {
            operatorView.setText(name);
        }
    }

    /**
     * One website is shown as fixed text; more than one starts websiteRotator, removing any
     * pending run first so only one rotation chain is posted; an empty list changes nothing.
     * Exceptions are logged.
     */
    public final void updateOperatorWebsite() {
        try {
            StunInfo info = SIPProvider.getStunInfo();
            if (info.operatorWebsite.size() == 1) {
                if (websiteView != null) {
                    websiteView.setText(info.operatorWebsite.get(0));
                }
            } else if (info.operatorWebsite.size() > 1) {
                uiHandler.removeCallbacks(websiteRotator);
                uiHandler.post(websiteRotator);
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    // Shows the operator websites one after another, switching every 10 seconds
    Runnable websiteRotator = new Runnable() {

        // Kept between runs; it is reset to 0 when the list has shrunk below it, so with three
        // sites the order is 0, 1, 2, 0, and a drop to two sites while at index 2 restarts at 0.
        int websiteIndex = 0;

        @Override
        public final void run() {
            StunInfo info = SIPProvider.getStunInfo();
            // The chain stops when closing is set or the website list is empty, since no further
            // run is posted then.
            if (!closing) {
                int size = info.operatorWebsite.size();
                if (size != 0) {
                    if (size <= websiteIndex) {
                        websiteIndex = 0;
                    }
                    if (websiteView != null) {
                        websiteView.setText(info.operatorWebsite.get(websiteIndex));
                    }
                    websiteIndex = (websiteIndex + 1) % size;
                    uiHandler.removeCallbacks(websiteRotator);
                    uiHandler.postDelayed(websiteRotator, 10000L);
                }
            }
        }
    };


    /**
     * Builds the managed dialogs opened with showDialog: 7 confirms exit, 12 reports no network,
     * 13 asks about missing credentials, 14 picks call routing and 3 asks for an operator code.
     * The activity creates each id once and reuses it on later showDialog calls.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        final EditText input;

        switch (id) {
            case 4:
                throw null;

            case 7:
                builder = new AlertDialog.Builder(this)
                        .setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                exitApp(ITelMobileDialerGUI.this);
                            }
                        })
                        .setNegativeButton(R.string.no_button, null);
                dialog = builder.create();
                return dialog;


            case 12:
                builder = new AlertDialog.Builder(this)

                        .setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.no_network_alert)
                        .setTitle(R.string.no_network_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // Opens Wi-Fi settings; the flag makes the next onResume retry the
                                // connection.
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                restoreOnResume = true;

                            }
                        })
                        .setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Exit from the no-network dialog closes the app through exitApp,
                                // as the dialog cannot be cancelled.
                                exitApp(ITelMobileDialerGUI.this);
                            }
                        });
                dialog = builder.create();
                return dialog;


            case 13:
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.empty_credential_title)
                        .setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button, new EmptyCredentialClickListener(this))
                        .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                dialog = builder.create();
                return dialog;

            case 14:
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.call_routing_title)
                        .setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.call_routing_message)
                        .setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Routes as a VoIP call with the number as it reads when the
                                // button is pressed; dispatchCallRequest then clears it.
                                dispatchCallRequest(ITelMobileDialerGUI.this, getNumberText(), 13);
                            }
                        })
                        .setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dispatchCallRequest(ITelMobileDialerGUI.this, getNumberText(), 14);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling dismisses the managed dialog so it can be shown again
                                // for the next call.
                                dismissDialog(14);
                            }
                        });
                dialog = builder.create();
                return dialog;


            case 3:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
                        .setTitle(R.string.operator_code);

                // A numeric input field; OK passes it to OperatorCodeClickListener, cancel goes to
                // OperatorCodeCancelListener.
                input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.operator_code_hint);

                builder.setPositiveButton(android.R.string.ok, new OperatorCodeClickListener(this, input));
                builder.setOnCancelListener(new OperatorCodeCancelListener(this));
                dialog = builder.create();
                // The input is set after create with 10 pixels of spacing on each side.
                dialog.setView(input, 10, 10, 10, 10);
                return dialog;



            default:
                return null;
        }
    }


    @Override
    protected final void onResume() {
        // After a trip to Wi-Fi settings the connection is retried once; then the registration
        // image and status line are refreshed from SIPProvider.registered, replacing any earlier
        // info message on the status line.
        super.onResume();

        if (restoreOnResume) {
            synchronized (this) {
                ((RootActivity) getParent()).retryConnection();
            }
            restoreOnResume = false;
        }
        ((RootActivity) getParent()).setRegistrationImage(SIPProvider.registered);
        setStatusText(getString(SIPProvider.registered ? R.string.registered : R.string.registering));
    }


    @Override
    protected final void onPause() {
        super.onPause();
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        // Removing the receiver and pending rotation runs stops broadcasts and timers from
        // reaching this finished activity.
        super.onDestroy();
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(messageReceiver);
        uiHandler.removeCallbacks(websiteRotator);
    }

    @Override
    public final boolean onLongClick(View v) {

        setNumberText("");
        return true;
    }

    /** Hardware keys reach onKeyDown before the focused number field, so each digit plays its tone. */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN events are offered to onKeyDown; when it returns false, and for all
        // other actions such as key up, normal dispatch continues.
        return event.getAction() == KeyEvent.ACTION_DOWN && onKeyDown(event.getKeyCode(), event)
                || super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The device key map turns the key into its number character; '0' to '9' (codes 48 to 57)
        // give tones 0 to 9, so '5' gives 5, '*' gives 10 and '#' gives 11.
        char c = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        int tone = -1;
        if (c >= 48 && c <= 57) {
            tone = c - 48;
        } else if (c == '*') {
            tone = 10;
        } else if (c == '#') {
            tone = 11;
        }
        if (tone != -1) {
            playTone(tone);
            // A dialable key both plays its tone and adds its character to the number.
            appendDigit(Character.toString(c));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            synchronized (this) {
                numberView.deleteDigit();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            placeCall(getNumberText());
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            // The end-call key sends "rejectcall" with an empty number.
            sendDialerIntent("rejectcall", "");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back opens the exit confirmation instead of leaving the screen.
            showDialog(7);
            return true;
        }
        return false;
    }

    /**
     * Sets closing first so websiteRotator stops, then asks the parent to exit and finishes this
     * activity.
     */
    static void exitApp(ITelMobileDialerGUI self) {
        self.closing = true;
        ((RootActivity) self.getParent()).exit();
        self.finish();
    }

    /**
     * Selection menu for the number field, offering copy and paste of its text.
     */
    private class NumberActionModeCallback extends ActionMode.Callback2 {

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            outRect.set(0, 0, view.getWidth(), 0);
            super.onGetContentRect(mode, view, outRect);
        }

        @Override
        public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.number_menu, menu);
            return false;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean handled = true;
            int itemId = menuItem.getItemId();
            // Copy uses the selected text as both clip label and content.
            if (itemId == R.id.copy) {
                try {
                    StringBuilder selectedText = new StringBuilder();
                    selectedText
                            .append(numberView.getText(), numberView.getSelectionStart(), numberView.getSelectionEnd());
                    ClipboardManager clipboardManager =
                            (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(selectedText.toString(),
                            selectedText.toString());
                    clipboardManager.setPrimaryClip(clip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (itemId == R.id.paste) {
                ClipboardManager manager;
                String textData = "";

                try {
                    manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = manager.getPrimaryClip();
                    // An empty clipboard, or a read that throws, marks the paste as not handled,
                    // so the field is left untouched.
                    if (clipData == null) {
                        handled = false;
                    }
                    if (handled) {
                        ClipData.Item itemData = clipData.getItemAt(0);
                        textData = itemData.getText().toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handled = false;
                }
                if (handled) {
                    pasteIntoNumber(textData);
                }
            }

            // The action mode is finished after any item, handled or not, and true is returned
            // either way.
            actionMode.finish();
            return true;

        }

        @Override
        public final void onDestroyActionMode(ActionMode actionMode) {
        }
    }
}
