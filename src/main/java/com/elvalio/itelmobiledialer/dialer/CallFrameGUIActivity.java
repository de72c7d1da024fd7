/*
 * Drives the screen for one call: it shows the caller, a DTMF keypad, and mute, speaker, Bluetooth
 * and gain controls, and turns each user action into a command sent as a local broadcast through
 * sendCallAction. Status, duration and finish messages come back through callReceiver. Once the
 * call connects, it swaps the accept/decline buttons for the end button, reapplies the speaker,
 * and every fifth timer change rates the link from the SignalQuality counters. A second receiver
 * follows Bluetooth headset links, routing audio over SCO and suspending the speaker while a
 * headset is attached. onCreate registers both receivers, takes wake, Wi-Fi and proximity
 * resources through startCallSession, and may pause music; onDestroy undoes each of these and
 * sends a stop command for any toggle left on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import broadcast.LocalBroadcastHelper;
import callinfo.CallConstants;
import callinfo.DisplayConstants;
import callinfo.SignalQuality;
import callui.CloseKeyPadClickListener;
import callui.DialpadTouchListener;
import callui.DigitClickListener;
import helpers.IntentFactory;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityThemeUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.DtmfPlayer;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.live_call_76786.R;
import logging.AppLogger;

import java.util.List;

/**
 * Implements SensorEventListener so the proximity sensor registered in startCallSession delivers
 * its readings to onSensorChanged, which blanks the content when something is near.
 */
@SuppressLint("NewApi")
public class CallFrameGUIActivity extends BaseActivity implements SensorEventListener {

    /**
     * Set true in onCreate and false in onDestroy; being static, it tells whether any instance of
     * this screen is alive, not one in particular.
     */
    static boolean running = false;
    /**
     * Last speaker state requested through setSpeaker. Static and volatile, so every instance and
     * thread reads the newest value; onCreate resets it to false for each new screen.
     */
    public static volatile boolean speakerOn = false;
    /**
     * Holds speakerOn while a headset suspends the speaker, and resumeSpeaker restores it; it
     * stays false if suspendSpeaker never ran.
     */
    public static volatile boolean savedSpeakerOn = false;
    /**
     * Becomes true when callReceiver sees the connected status; without a headset,
     * setupOutgoingAudio switches to communication mode only once it is set.
     */
    public boolean callConnected;
    PowerManager.WakeLock wakeLock;
    DtmfPlayer dtmfPlayer;
    boolean keyPadShown = false;
    ImageView calleeImageInDtmf;
    LinearLayout keyPad;
    NumberView digitsView;
    String phoneNumber;
    SharedPreferences preferences;
    /**
     * Default adapter read in onCreate; it is null on devices without Bluetooth.
     */
    BluetoothAdapter bluetoothAdapter = null;
    AudioManager audioManager;
    /**
     * Resource name of the gain label now highlighted for each bar. resetControlLabel whitens the
     * label named here and setControlLabel replaces it with the new level's name; both start at
     * level 1's label.
     */
    String inControlId = "in_control_1";
    String outControlId = "out_control_1";
    private BluetoothHeadset bluetoothHeadset;
    private Handler handler;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private int savedVolumeStream;
    private TextView statusView, timerView, numberView, nameView, enteredNumberView;
    private ImageView contactImage;
    private ImageView soundControlButton;
    private LinearLayout soundControlPanel;

    private ToggleButton muteButton, bluetoothButton, speakerButton, soundButton;
    private LinearLayout muteButtonBack, bluetoothButtonBack, speakerButtonBack, soundButtonBack;
    /**
     * Set when toggleBluetooth finds other than exactly one connected headset and opens the system
     * Bluetooth settings; the next onResume recounts headsets and then clears it.
     */
    private boolean bluetoothCheckPending = false;
    /**
     * Headsets reported by the last profile-proxy query; only a count of exactly 1 turns Bluetooth
     * audio on, so 0 and 2 both count as failure.
     */
    private int connectedHeadsetCount = 0;
    /**
     * Flipped by the gain and close buttons in onClick; it decides which icon and visibility the
     * next press applies.
     */
    private boolean soundPanelVisible = false;
    private LinearLayout acceptDeclineButtonSpace, endCallButtonSpace;
    private WifiManager.WifiLock wifiLock;
    private LinearLayout qualityBar;
    private TextView linkQualityText;
    private ImageView linkQualityImage;

    /**
     * Counts changes of the shown call duration so callReceiver can space out link-quality
     * readings.
     */
    private int timerTicks = 0;

    /**
     * Maps a keypad position to the digit sent and the tone played. Positions follow onCreate's
     * dial pad, numbered 1 to 12 row by row. 1 to 9 stand for themselves, 10 is '*' with tone 10,
     * 11 is '0' with tone 0 and 12 is '#' with tone 11. An index above 12 sends an empty digit and
     * plays tone 0. The digit goes into digitsView, unlike onClick's keys, which write to
     * enteredNumberView.
     */
    public static void sendDtmfDigit(CallFrameGUIActivity activity, int index) {
        String digit = "";
        int tone = 0;

        if (index <= 9) {
            tone = index;
            digit = Integer.toString(index);
        } else if (index == 10) {
            tone = 10;
            digit = "*";
        } else if (index == 11) {
            tone = 0;
            digit = "0";
        } else if (index == 12) {
            tone = 11;
            digit = "#";
        }

        activity.sendCallAction("send_dtmf", digit);
        AppLogger.debug("digit:  %s", digit);
        activity.digitsView.insertText(digit);
        activity.dtmfPlayer.playTone(tone);
    }

    /**
     * Points the hardware volume keys at the voice-call stream, since an incoming call starts on
     * the ring stream. It then replaces the accept/decline buttons with the end button; INVISIBLE
     * keeps the hidden space's slot in the layout.
     */
    static void showConnectedState(CallFrameGUIActivity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        View view = activity.findViewById(R.id.accept_decline_button_space);
        view.setVisibility(View.INVISIBLE);

        view = activity.findViewById(R.id.endcall_button_space);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the quality bar and closes the screen 200 ms later through FinishCallTask on the main
     * handler; unlike rejectCall, it sends no command to the call.
     */
    static void finishAfterDelay(CallFrameGUIActivity activity) {
        activity.qualityBar.setVisibility(View.INVISIBLE);

        activity.handler.postDelayed(activity.new FinishCallTask(), 200);
    }

    /**
     * Highlights the label for a gain level by building its resource name from the bar and level
     * and looking the id up by name; e.g. the in bar at progress 3 gives "in_control_3". The
     * layout needs one TextView per level of each bar, or the lookup finds no view. The name is
     * stored so resetControlLabel can whiten the same label later.
     */
    static void setControlLabel(CallFrameGUIActivity activity, SeekBar seekBar, int progress) {
        String label;
        if (seekBar.getId() == R.id.in_control) {
            label = "in_control_" + progress;

            activity.inControlId = label;
        } else {
            label = "out_control_" + progress;

            activity.outControlId = label;
        }

        TextView textView = activity.findViewById(activity.getResources().getIdentifier(label, "id", activity.getPackageName()));
        textView.setTextColor(Color.GREEN);
    }

    /**
     * Static entry to the private hideKeyPad for code that holds only the activity.
     */
    public static void hideKeyPadForActivity(CallFrameGUIActivity callFrameGUIActivity) {
        callFrameGUIActivity.hideKeyPad();
    }

    /**
     * A checked mute toggle sends start_mute and an unchecked one stop_mute; onDestroy also sends
     * stop_mute if the toggle is still checked.
     */
    static void setMuted(CallFrameGUIActivity callFrameGUIActivity, boolean isChecked) {
        callFrameGUIActivity.sendCallAction("from_call", isChecked ? "start_mute" : "stop_mute");
    }

    /**
     * The level of a gain bar goes to the call's audio, e.g. "in 3": the in bar's sets how loud
     * the far end is heard, the out bar's how loud the user is sent.
     */
    static void setGain(CallFrameGUIActivity activity, SeekBar seekBar, int progress) {
        activity.sendCallAction("gain", (seekBar.getId() == R.id.in_control ? "in " : "out ") + progress);
    }

    // Rates the link from the missing-packet percentage and shows the reading.
    static void updateLinkQuality(CallFrameGUIActivity activity) {
        try {
            // With no packets received since the last reset, the reading is a network error.
            // Neither counter is reset in this branch, so the next reading still counts from the
            // previous reset.
            if (SignalQuality.getReceivedPacketCount() == 0) {
                activity.linkQualityText.setText(activity.getString(R.string.quality_network_error));
                activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
            } else {
                // Integer division, so 150 missing packets give 30 and rate medium, 100 give 20
                // and still rate good, and 205 give 41 and rate poor. Both counters are then
                // cleared, so each reading covers only the time since the previous one.
                int percentage = SignalQuality.getMissingPacketCount() / 5;
                SignalQuality.resetMissingPacketCount();
                SignalQuality.resetPacketCount();
                AppLogger.verbose("missing percentage is  %s", percentage);
                if (percentage <= 20) {
                    activity.linkQualityText.setText(activity.getString(R.string.quality_good));
                    activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
                } else if (percentage <= 40) {
                    activity.linkQualityText.setText(activity.getString(R.string.quality_medium));
                    activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
                } else {
                    activity.linkQualityText.setText(activity.getString(R.string.quality_poor));
                    activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
                }
            }
            activity.linkQualityText.setVisibility(View.VISIBLE);
            activity.linkQualityImage.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Any exception is printed and swallowed, so callReceiver carries on with its message.
            e.printStackTrace();
        }
    }

    /**
     * Inverted from mute: a checked sound toggle sends stop_sound and an unchecked one
     * start_sound. onCreate hides this toggle.
     */
    static void setSoundEnabled(CallFrameGUIActivity activity, boolean isChecked) {
        activity.sendCallAction("from_call", isChecked ? "stop_sound" : "start_sound");
    }

    /**
     * Turns the bar's last highlighted label back to white using the name setControlLabel stored.
     * Because the fields start at level 1's name, a reset before any change whitens that label.
     */
    static void resetControlLabel(CallFrameGUIActivity activity, SeekBar seekBar) {
        String id;
        if (seekBar.getId() == R.id.in_control) {
            id = activity.inControlId;
        } else {
            id = activity.outControlId;
        }
        if (id != null) {
            TextView textView = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Routes call audio to a Bluetooth headset when the adapter exists, is on and reports the
     * headset profile connected. It then sets communication mode, turns SCO on and starts it, and
     * checks the Bluetooth toggle. Without a headset it switches modes only once the call is
     * connected, and unchecks the toggle. It runs from onCreate for outgoing calls and again from
     * callReceiver on connection, so the second run applies the mode the first one skipped. A
     * toggle change fires the BluetoothCheckedListener set in onCreate.
     */
    private void setupOutgoingAudio() {
        AppLogger.debug("CallFrameGuiActivity: checking Bluetooth A2DP: OFF");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        boolean headsetConnected = adapter != null && ((adapter.isEnabled()) && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED));

        // Only a text for the log lines; the mode actually set is the AudioManager constant.
        String MODE_IN_COMMUNICATION = "MODE_IN_COMMUNICATION";

        if (headsetConnected) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            AppLogger.info("CallFrameGuiActivity Outgoing Call Starting BluetoothSCO: changing Audio Mode to  %s", MODE_IN_COMMUNICATION);
            bluetoothButton.setChecked(true);
        } else {
            if (callConnected) {
                AppLogger.debug("CallFrameGuiActivity Outgoing Call changing Audio Mode to  %s", MODE_IN_COMMUNICATION);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            bluetoothButton.setChecked(false);
        }

    }

    /**
     * Every command to the call side goes out here as a local broadcast. IntentFactory builds it
     * from a fixed action name, a command key such as send_dtmf, from_call or gain, and its value.
     */
    private void sendCallAction(String action, String value) {
        Intent data = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", action, value);
        LocalBroadcastHelper.getInstance(this).sendBroadcast(data);
    }

    /*
     * Detect which button was clicked
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // Each keypad key sends its digit, appends it to enteredNumberView and plays its tone;
            // star and hash use tones 10 and 11, the same as sendDtmfDigit.
            case R.id.cp_one: {

                sendCallAction("send_dtmf", "1");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "1");
                dtmfPlayer.playTone(1);

                break;
            }
            case R.id.cp_two: {

                sendCallAction("send_dtmf", "2");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "2");
                dtmfPlayer.playTone(2);


                break;
            }
            case R.id.cp_three: {

                sendCallAction("send_dtmf", "3");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "3");
                dtmfPlayer.playTone(3);


                break;
            }
            case R.id.cp_four: {

                sendCallAction("send_dtmf", "4");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "4");
                dtmfPlayer.playTone(4);

                break;
            }
            case R.id.cp_five: {

                sendCallAction("send_dtmf", "5");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "5");
                dtmfPlayer.playTone(5);

                break;
            }
            case R.id.cp_six: {

                sendCallAction("send_dtmf", "6");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "6");
                dtmfPlayer.playTone(6);

                break;
            }
            case R.id.cp_seven: {

                sendCallAction("send_dtmf", "7");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "7");
                dtmfPlayer.playTone(7);

                break;
            }
            case R.id.cp_eight: {

                sendCallAction("send_dtmf", "8");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "8");
                dtmfPlayer.playTone(8);

                break;
            }
            case R.id.cp_nine: {

                sendCallAction("send_dtmf", "9");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "9");
                dtmfPlayer.playTone(9);

                break;
            }
            case R.id.cp_zero: {

                sendCallAction("send_dtmf", "0");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "0");
                dtmfPlayer.playTone(0);

                break;
            }
            case R.id.cp_star: {

                sendCallAction("send_dtmf", "*");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "*");
                dtmfPlayer.playTone(10);

                break;
            }
            case R.id.cp_hash: {

                sendCallAction("send_dtmf", "#");
                enteredNumberView.setText(enteredNumberView.getText().toString() + "#");
                dtmfPlayer.playTone(11);

                break;
            }
            // Decline on an incoming call and end during a call take the same path: send reject
            // and close the screen after 200 ms.
            case R.id.decline_button:
            case R.id.endcall_button: {
                rejectCall();
                break;
            }
            case R.id.accept_button: {
                sendCallAction("from_call", "accept");
                break;
            }
            // The gain button and the panel's close button toggle the same panel, so either one
            // closes it when open; the button shows gain_on while the panel is visible.
            case R.id.sound_control_button:
            case R.id.close_button: {
                int visibility = View.GONE;
                if (!soundPanelVisible) {
                    soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_on));
                    visibility = View.VISIBLE;
                } else {
                    soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_off));
                }

                soundControlPanel.setVisibility(visibility);
                soundPanelVisible = !soundPanelVisible;

                break;
            }
        }
    }

    /**
     * Builds the screen and starts the call session in a fixed order. First come the views and
     * dial pad, then the toggle and seek listeners, then both receivers. Next it reads the call
     * direction and caller details from the intent, creates the wake lock and proximity sensor,
     * and finally calls startCallSession, which needs those last two. Everything after the
     * receivers runs in one try, so an exception there is logged and the remaining steps are
     * skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityThemeUtil.applyTheme(this);
        setContentView(R.layout.activity_callframe);

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Focus is given back in onDestroy with the same null listener.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // speakerOn is static, so it is reset here or the previous call's speaker state would
        // carry over into this one.
        running = true;
        speakerOn = false;
        timerTicks = 0;

        int callValue = CallConstants.callValue;
        int displayValue = DisplayConstants.displayValue;

        // Saved so onDestroy can hand the volume keys back to the stream used before this screen.
        savedVolumeStream = getVolumeControlStream();

        ImageView backgroundImageImageView = findViewById(R.id.background_image_view);
        BrandingImageManager.getInstance(this).loadBackground(this, backgroundImageImageView);

        handler = new Handler();

        calleeImageInDtmf = findViewById(R.id.ivCalleePictureInDTMF);
        keyPad = findViewById(R.id.keyPad);

        digitsView = findViewById(R.id.nvDigits);
        // mutate() gives this view its own copy of the background drawable, so the white filter
        // does not tint other views that share the resource.
        digitsView.getBackground().mutate().setColorFilter(
                getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        digitsView.requestFocus();
        digitsView.setOnTouchListener(new DialpadTouchListener());

        TableLayout dialPad = findViewById(R.id.tableLayout);
        // Keys are numbered from 1 across each row in turn; every child of the table must be a
        // TableRow whose keys hold textNumber and textLetter views. Labels are written from the
        // same index each key hands to DigitClickListener, so a key's label matches what
        // sendDtmfDigit sends for it.
        int index = 1;
        for (int i = 0; i < dialPad.getChildCount(); i++) {
            TableRow row = (TableRow) dialPad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View key = row.getChildAt(j);
                AppLogger.debug("index:  %s", index);
                key.setOnClickListener(new DigitClickListener(this, index));

                TextView textNumber = key.findViewById(R.id.textNumber);
                TextView textLetter = key.findViewById(R.id.textLetter);

                switch (index) {
                    case 1: {
                        textNumber.setText("1");
                        textLetter.setText(getString(R.string.sixSpace));
                        break;
                    }
                    case 2: {
                        textNumber.setText("2");
                        textLetter.setText("ABC");
                        break;
                    }
                    case 3: {
                        textNumber.setText("3");
                        textLetter.setText("DEF ");
                        break;
                    }
                    case 4: {
                        textNumber.setText("4");
                        textLetter.setText("GHI ");
                        break;
                    }
                    case 5: {
                        textNumber.setText("5");
                        textLetter.setText("JKL");
                        break;
                    }
                    case 6: {
                        textNumber.setText("6");
                        textLetter.setText("MNO ");
                        break;
                    }
                    case 7: {
                        textNumber.setText("7");
                        textLetter.setText("PQRS");
                        break;
                    }
                    case 8: {
                        textNumber.setText("8");
                        textLetter.setText("TUV");
                        break;
                    }
                    case 9: {
                        textNumber.setText("9");
                        textLetter.setText("WXYZ");
                        break;
                    }
                    case 10: {
                        textNumber.setText("*");
                        textLetter.setText(getString(R.string.sixSpace));
                        break;
                    }
                    case 11: {
                        textNumber.setText("0");
                        textLetter.setText(" +");
                        textLetter.setTextColor(Color.WHITE);
                        break;
                    }
                    case 12: {
                        textNumber.setText("#");
                        textLetter.setText(getString(R.string.sixSpace));
                        break;
                    }
                }
                index++;
            }
        }

        // The keypad starts scaled to zero and gone, so showKeyPad's animation grows it from
        // nothing.
        keyPad.setScaleY(0);
        keyPad.setScaleX(0);
        LinearLayout closeKeyPad = findViewById(R.id.llCloseKeyPad);
        closeKeyPad.setOnClickListener(new CloseKeyPadClickListener(this));
        keyPad.setVisibility(View.GONE);
        calleeImageInDtmf.post(new KeyPadInitTask(this));


        qualityBar = findViewById(R.id.quality_bar);
        qualityBar.setVisibility(View.INVISIBLE);

        linkQualityText = findViewById(R.id.link_quality);
        linkQualityImage = findViewById(R.id.link_quality_image);

        soundControlButton = findViewById(R.id.sound_control_button);
        soundControlPanel = findViewById(R.id.sound_control_panel);
        endCallButtonSpace = findViewById(R.id.endcall_button_space);
        acceptDeclineButtonSpace = findViewById(R.id.accept_decline_button_space);
        statusView = findViewById(R.id.statustview);
        timerView = findViewById(R.id.timertview);
        numberView = findViewById(R.id.numtview);
        nameView = findViewById(R.id.nametview);
        enteredNumberView = findViewById(R.id.enternumber);
        contactImage = findViewById(R.id.contact_image);


        muteButton = findViewById(R.id.mute_button);
        muteButton.setOnCheckedChangeListener(new MuteCheckedListener(this));

        bluetoothButton = findViewById(R.id.bluetooth_button);
        bluetoothButton.setOnCheckedChangeListener(new BluetoothCheckedListener(this));

        speakerButton = findViewById(R.id.speaker_button);
        speakerButton.setOnCheckedChangeListener(new SpeakerCheckedListener(this));

        soundButton = findViewById(R.id.sound_button);
        soundButton.setOnCheckedChangeListener(new SoundCheckedListener(this));

        muteButtonBack = findViewById(R.id.mute_button_back);
        bluetoothButtonBack = findViewById(R.id.bluetooth_button_back);
        speakerButtonBack = findViewById(R.id.speaker_button_back);
        soundButtonBack = findViewById(R.id.sound_button_back);


        SeekBar inSeek = findViewById(R.id.in_control);
        inSeek.setOnSeekBarChangeListener(new InControlSeekListener(this));

        SeekBar outSeek = findViewById(R.id.out_control);
        outSeek.setOnSeekBarChangeListener(new OutControlSeekListener(this));

        // Quality text and image start hidden until updateLinkQuality shows the first reading.
        linkQualityText.setVisibility(View.GONE);
        linkQualityImage.setVisibility(View.GONE);

        // Mute, speaker and Bluetooth toggles and their backgrounds are shown; the sound toggle
        // and its background stay hidden.
        muteButton.setVisibility(View.VISIBLE);
        speakerButton.setVisibility(View.VISIBLE);
        bluetoothButton.setVisibility(View.VISIBLE);
        soundButton.setVisibility(View.GONE);
        muteButtonBack.setVisibility(View.VISIBLE);
        speakerButtonBack.setVisibility(View.VISIBLE);
        bluetoothButtonBack.setVisibility(View.VISIBLE);
        soundButtonBack.setVisibility(View.GONE);

        dtmfPlayer = new DtmfPlayer();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Accept/decline show by default, and the from_dialer extra below may swap them.
        acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
        endCallButtonSpace.setVisibility(View.GONE);

        // Status, duration and finish messages arrive through this receiver; onDestroy unregisters
        // it.
        LocalBroadcastHelper.getInstance(this).registerReceiver(this.callReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        // These ACL and headset actions feed bluetoothReceiver, which onDestroy unregisters.
        IntentFilter filter = new IntentFilter();

        filter.setPriority(Integer.MAX_VALUE);

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

        registerReceiver(bluetoothReceiver, filter);

        try {
            // "incoming" shows accept/decline with ring volume; "outgoing" shows the end button
            // with call volume and sets up audio at once; any other value, or none, keeps the
            // defaults set above.
            String fromDialer = getIntent().getStringExtra("from_dialer");
            if (fromDialer != null) {
                if (fromDialer.compareTo("incoming") == 0) {
                    statusView.setText(getString(R.string.incoming_call));
                    setVolumeControlStream(AudioManager.STREAM_RING);

                    View endCallButtonSpace = findViewById(R.id.endcall_button_space);
                    endCallButtonSpace.setVisibility(View.INVISIBLE);

                    View acceptDeclineButtonSpace = findViewById(R.id.accept_decline_button_space);
                    acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
                } else if (fromDialer.compareTo("outgoing") == 0) {
                    statusView.setText(getString(R.string.calling));
                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                    View acceptDeclineButtonSpace = findViewById(R.id.accept_decline_button_space);
                    acceptDeclineButtonSpace.setVisibility(View.INVISIBLE);

                    View endCallButtonSpace = findViewById(R.id.endcall_button_space);
                    endCallButtonSpace.setVisibility(View.VISIBLE);

                    setupOutgoingAudio();
                }
            }
            phoneNumber = getIntent().getStringExtra("number");
            numberView.setText(phoneNumber);
            String callerId = ContactHelper.getContactName(this, phoneNumber);
            if (callerId == null) {
                callerId = getString(R.string.unknown);
            }

            // When the number equals a configured support extension longer than one character, the
            // name reads as support and the number line is blanked.
            if (SIPProvider.getInstance().supportExtension != null && SIPProvider.getInstance().supportExtension.length() > 1) {
                if (SIPProvider.getInstance().supportExtension.equals(phoneNumber)) {
                    callerId = getString(R.string.support);
                    numberView.setText("");
                }
            }

            nameView.setText(callerId);

            // Tries the photo bitmap first, then the photo URI, which the in-call keypad's picture
            // loads too. With neither, the layouts' default images stay.
            Bitmap contactImg = ContactHelper.getContactPhoto(this, phoneNumber);
            Uri contactUri = ContactHelper.getContactPhotoUri(this, phoneNumber);
            if (contactImg == null) {
                if (contactUri != null) {
                    contactImage.setImageURI(contactUri);
                }
            } else {
                contactImage.setImageBitmap(contactImg);
            }
            if (contactUri != null) {
                ImageUtil.loadCalleeImage(this, contactUri, calleeImageInDtmf);
            }
            // A dim wake lock that also turns the screen on when acquired. A creation error is
            // ignored and leaves wakeLock null, which both startCallSession and onDestroy check.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            try {
                wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileDialer:call");
            } catch (Exception e) {
                // Just ignore
            }
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // An intent carrying fromDialogue as true accepts the call straight away, before the
            // session starts.
            boolean accept = getIntent().getBooleanExtra("fromDialogue", false);
            if (accept) {
                sendCallAction("from_call", "accept");
            }
            startCallSession();

            // The pause flag persists in shared preferences, so onDestroy sends play only when
            // this screen had paused the music.
            preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
            if (audioManager.isMusicActive()) {
                Intent intent = new Intent("com.android.music.musicservicecommand");
                intent.putExtra("command", "pause");
                sendBroadcast(intent);
                preferences.edit().putBoolean("music_pause_request_flag", true).commit();
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    /**
     * Undoes onCreate: restores the volume stream and audio focus, unregisters both receivers, and
     * sends a stop command for each toggle still checked. It turns SCO off and returns to normal
     * audio mode, stops the proximity listener, releases the wake and Wi-Fi locks if held, and
     * resumes music this screen paused.
     */
    @Override
    protected void onDestroy() {
        setVolumeControlStream(savedVolumeStream);
        audioManager.abandonAudioFocus(null);
        running = false;

        LocalBroadcastHelper.getInstance(this).unregisterReceiver(this.callReceiver);

        unregisterReceiver(bluetoothReceiver);

        // The stop commands go out while the activity still exists, so nothing switched on from
        // this screen stays on after it closes.
        if (speakerButton.isChecked()) {
            sendCallAction("from_call", "stop_speaker");
        }
        if (muteButton.isChecked()) {
            sendCallAction("from_call", "stop_mute");
        }
        if (bluetoothButton.isChecked()) {
            sendCallAction("from_call", "stop_bluetooth");
        }

        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            AppLogger.info("CallFrameGUIACtivityAppRTC Stopping BlueToothSCO:Ondestroy(): : LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        sensorManager.unregisterListener(this);
        // Both locks are checked before release: either may be null or not held if creating or
        // acquiring it failed in onCreate or startCallSession.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        boolean musicPaused = preferences.getBoolean("music_pause_request_flag", false);
        if (musicPaused) {
            AppLogger.verbose("On sendBroadcastPlayMusic");
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "play");
            sendBroadcast(intent);

            preferences.edit().putBoolean("music_pause_request_flag", false).commit();
        }
        super.onDestroy();
    }

    /* Digit keys are consumed; back hides the keypad, call/end-call keys accept or reject the call */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getNumber maps the key to the digit it types. Digits, '#' and '*' skip the switch and
        // are consumed with no effect, so a hardware 5 does nothing here.
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(event.getDeviceId());
        char num = keyCharacterMap.getNumber(keyCode);

        if ((num < '0' || num > '9') && num != '#' && num != '*') {
            switch (keyCode) {
                // Back only hides the keypad and is consumed, so it never closes the call screen.
                case KeyEvent.KEYCODE_BACK: {
                    hideKeyPad();
                    break;
                }
                case KeyEvent.KEYCODE_ENDCALL: {
                    rejectCall();
                    break;
                }
                case KeyEvent.KEYCODE_CALL: {
                    sendCallAction("from_call", "accept");
                    break;
                }
                // Delete is consumed with no effect; any other key falls to default and goes to
                // normal handling.
                case KeyEvent.KEYCODE_DEL: {
                    break;
                }
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Handles actions sent to the screen while it is already open. For incoming_call, "accept"
     * accepts and any other value, null included, rejects. For running_call, "accept" reruns
     * onResume, which closes the screen if the call state is READY, and any other value rejects.
     * An intent with no extras, or with neither key, does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        if (extras.containsKey("app.intent.incoming_call")) {
            String acceptOption = extras.getString("app.intent.incoming_call");
            if (acceptOption != null && acceptOption.equals("accept")) {
                sendCallAction("from_call", "accept");
            } else {
                rejectCall();
            }
        } else if (extras.containsKey("app.intent.running_call")) {
            String acceptOption = extras.getString("app.intent.running_call");
            if (acceptOption != null && acceptOption.equals("accept")) {
                onResume();
            } else {
                rejectCall();
            }
        }
    }

    /**
     * Shrinks the keypad over 200 ms and only then makes it gone. keyPadShown is cleared first and
     * checked at the end, so if showKeyPad runs during the shrink, the keypad stays visible.
     */
    private void hideKeyPad() {
        keyPadShown = false;
        keyPad.animate()
                .scaleY(0.0f)
                .scaleX(0.0f)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!keyPadShown) {
                            keyPad.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });

    }

    /**
     * The same closing path as finishAfterDelay plus the reject command. It is reached from the
     * end and decline buttons, the end-call key, onNewIntent, and headset audio dropping while SCO
     * is on.
     */
    private void rejectCall() {
        sendCallAction("from_call", "reject");

        qualityBar.setVisibility(View.INVISIBLE);
        handler.postDelayed(new FinishCallTask(), 200);
    }

    /**
     * Sends start_speaker or stop_speaker even when the state is unchanged, and records it in the
     * shared static; callReceiver relies on this to reapply the current state on the connected and
     * progressing statuses.
     */
    void setSpeaker(boolean on) {
        if (on) {
            sendCallAction("from_call", "start_speaker");
        } else {
            sendCallAction("from_call", "stop_speaker");
        }
        speakerOn = on;
    }

    /**
     * Opens the keypad; showKeyPad does not use the view passed in.
     */
    public void handleDTMF(View view) {
        showKeyPad(view);
    }


    /**
     * Follows headset links during the call. An ACL connection suspends the speaker and starts SCO
     * if it is off. An ACL disconnection restores the speaker, stops SCO and unchecks the toggle.
     * Headset audio dropping while SCO is on ends the call. Connection-state and vendor events,
     * though registered, reach the last else and are ignored.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        // this is the callback to handle intents
        @Override
        public void onReceive(Context context, Intent intent) {
            // either connection or disconnection of the headset
            String action = intent.getAction();
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Falls through to the end of the method, which checks the Bluetooth toggle.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                suspendSpeaker();
                if (!audioManager.isBluetoothScoOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    AppLogger.info(
                            "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_ACL_CONNECTED: A2DP STATUS: OFF : AUDIO set mode: MODE_IN_COMMUNICATION");
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                return;

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // The speaker is restored before SCO is stopped, and the toggle is unchecked
                // whether or not SCO was on.
                resumeSpeaker();
                AppLogger.debug("ACTION_ACL_DISCONNECTED: ");
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    AppLogger.info(
                            "CallFrameGUIActivity Stopping BlueToothSCO: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
                } else {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                bluetoothButton.setChecked(false);
                return;

            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                // Only the audio-disconnected state acts; connected and connecting have no effect,
                // and every state returns before the toggle is touched.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                switch (state) {
                    case BluetoothHeadset.STATE_AUDIO_CONNECTED: {

                        break;
                    }
                    case BluetoothHeadset.STATE_AUDIO_CONNECTING: {

                        break;
                    }
                    case BluetoothHeadset.STATE_AUDIO_DISCONNECTED: {
                        // headset audio dropped while SCO was on: end the call
                        if (!audioManager.isBluetoothScoOn()) {
                            return;
                        }
                        rejectCall();
                        break;
                    }
                }
                return;

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                return;

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                suspendSpeaker();
                if (!audioManager.isBluetoothScoOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    AppLogger.info(
                            "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: OFF : AUDIO set mode: MODE_IN_COMMUNICATION");
                }
            } else {
                return;
            }

            // Reached only after the ACL-connected or device-found branch, where SCO has just been
            // started or was already on.
            bluetoothButton.setChecked(true);
        }
    };

    /**
     * The flag is set before animating, so a hideKeyPad shrink still running will not hide the
     * keypad when it ends; the keypad is made visible first so its growth can be seen.
     */
    public void showKeyPad(View view) {
        keyPadShown = true;
        keyPad.setVisibility(View.VISIBLE);
        keyPad.animate()
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setDuration(200);
    }

    /**
     * Needs sensorManager, proximitySensor and wakeLock set first, as onCreate does. It registers
     * the proximity listener on the main handler, acquires the wake lock if one exists, and lets
     * the window dismiss the keyguard, show over it, turn the screen on and keep it on. It also
     * holds a full Wi-Fi lock, and a Wi-Fi failure is only logged. onDestroy releases all of
     * these.
     */
    public void startCallSession() {
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            AppLogger.warn(e, "WifiLock: ");
        }
    }

    /**
     * Saves the current speaker state, turns the speaker off and disables its button while a
     * headset holds the audio. A second call before resumeSpeaker keeps the state saved first.
     */
    void suspendSpeaker() {
        if (findViewById(R.id.speaker_button_back).isEnabled())
            savedSpeakerOn = CallFrameGUIActivity.speakerOn;
        CallFrameGUIActivity.speakerOn = false;
        setSpeaker(CallFrameGUIActivity.speakerOn);
        // The disabled background is what marks the state as already saved for the check above;
        // resumeSpeaker enables it again.
        findViewById(R.id.speaker_button_back).setEnabled(false);
    }

    /**
     * Restores the saved state and re-enables the speaker button. If suspendSpeaker never ran, the
     * saved value is false and the speaker is turned off.
     */
    void resumeSpeaker() {
        CallFrameGUIActivity.speakerOn = savedSpeakerOn;
        setSpeaker(CallFrameGUIActivity.speakerOn);
        findViewById(R.id.speaker_button_back).setEnabled(true);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // Request code 100 is the enable request made by toggleBluetooth. On success it is
        // retried, now taking the adapter-on branch; otherwise the toggle is unchecked.
        if (requestCode == 100) {
            /**
             * if resultCode == RESULT_OK then BT is on
             * else resultCode == RESULT_CANCEL means BT is off
             */
            if (resultCode == RESULT_OK) {
                toggleBluetooth(true);
            } else {
                bluetoothButton.setChecked(false);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Closes the screen at once when the shared call state is READY. Otherwise, if a Bluetooth
     * settings visit is pending, it recounts connected headsets through an asynchronous profile
     * proxy. Exactly one headset starts Bluetooth audio, while none or several stop it and uncheck
     * the toggle; an adapter turned off also unchecks it. The pending flag is cleared on every
     * path past the READY check, before the proxy answers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SIPProvider.callState == CallState.READY) {
            finish();
            return;
        }

        if (bluetoothCheckPending && bluetoothAdapter.isEnabled()) {
            BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
                @SuppressLint("NewApi")
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        try {
                            bluetoothHeadset = (BluetoothHeadset) proxy;
                            AppLogger.debug("Enters");
                            // On Android 12 and later without the BLUETOOTH_CONNECT permission,
                            // the check ends here and leaves the toggle as it is.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(CallFrameGUIActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            final List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();

                            // The proxy is closed as soon as the device list is read; only the
                            // count is kept.
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                            AppLogger.debug("Connected headset count :  %s", devices.size());
                            connectedHeadsetCount = devices.size();
                            if (connectedHeadsetCount == 1) {
                                Toast.makeText(CallFrameGUIActivity.this, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
                                sendCallAction("from_call", "start_bluetooth");
                            } else {
                                Toast.makeText(CallFrameGUIActivity.this, R.string.no_connected_device, Toast.LENGTH_LONG).show();
                                sendCallAction("from_call", "stop_bluetooth");
                                bluetoothButton.setChecked(false);
                            }
                        } catch (Exception e) {
                            AppLogger.error(e);
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        bluetoothHeadset = null;
                    }
                }
            };
            bluetoothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.HEADSET);
        } else if (bluetoothCheckPending && !bluetoothAdapter.isEnabled()) {
            bluetoothButton.setChecked(false);
        }
        bluetoothCheckPending = false;

    }

    /**
     * With the adapter off, turning on asks the user to enable it, and onActivityResult calls back
     * here. With it on, headsets are counted through a profile proxy: exactly one starts Bluetooth
     * audio, and any other count marks a pending check and opens Bluetooth settings so onResume
     * can recount on return. Turning off shows a notice and sends stop_bluetooth. Errors are
     * logged and leave the toggle as it is.
     */
    void toggleBluetooth(boolean on) {
        try {
            if (on) {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 100);
                } else {
                    BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothProfile.HEADSET) {
                                try {

                                    bluetoothHeadset = (BluetoothHeadset) proxy;
                                    AppLogger.debug("Enters in is checked");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(CallFrameGUIActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    final List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();

                                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);

                                    AppLogger.debug("Connected headset count :  %s", devices.size());

                                    connectedHeadsetCount = devices.size();
                                    AppLogger.debug("Connected headset count var:  %s", connectedHeadsetCount);
                                    if (connectedHeadsetCount == 1) {
                                        Toast.makeText(CallFrameGUIActivity.this,
                                                CallFrameGUIActivity.this.getString(R.string.bluetooth_on),
                                                Toast.LENGTH_SHORT).show();
                                        sendCallAction("from_call", "start_bluetooth");
                                    } else {
                                        bluetoothCheckPending = true;

                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    AppLogger.error(e);
                                }
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            if (profile == BluetoothProfile.HEADSET) {
                                bluetoothHeadset = null;
                            }
                        }
                    };
                    bluetoothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.HEADSET);
                }
            } else {
                Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
                sendCallAction("from_call", "stop_bluetooth");
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }


    /**
     * The proximity reading is a distance, so 0 means something is near, such as the ear. Then the
     * content is hidden and the window goes fullscreen; any positive reading restores both.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Window window = getWindow();
        // Get the current window attributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        ViewGroup contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        View childView = contentView.getChildAt(0);
        if (event.values[0] > 0.0) {
            // Set the status bar to not be hidden.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            childView.setVisibility(View.VISIBLE);
        } else {
            //   Set the status bar to be hidden.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            childView.setVisibility(View.INVISIBLE);
        }
        // Set the window's attributes.
        window.setAttributes(lp);
    }


    /**
     * Reads one kind of message per intent, checked in order. display_duration updates the timer
     * and paces link-quality readings. display_status updates the status line and reacts to the
     * connected, call-end and progressing texts, matched against localized strings ignoring case.
     * call_finish and stop_dialogue each close the screen after 200 ms.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // first figure out which type of data leads us here
                String extra = intent.getStringExtra("display_duration");
                if (extra != null) {
                    // Only a changed duration counts. timerTicks reaches 5 after five changes, so
                    // the first reading comes on the sixth change. The counter is then reset to 0
                    // and raised to 1, so each later reading comes every fifth change.
                    if (!extra.equals(timerView.getText().toString())) {
                        timerView.setText(extra);
                        if (timerTicks == 5) {
                            updateLinkQuality(CallFrameGUIActivity.this);
                            timerTicks = 0;
                        }
                        timerTicks++;
                    }
                } else {
                    extra = intent.getStringExtra("display_status");
                    if (extra != null) {
                        statusView.setText(extra);
                        // Connected swaps in the end button and routes audio; callConnected is set
                        // first because setupOutgoingAudio reads it.
                        if (extra.equalsIgnoreCase(getString(R.string.connected))) {
                            CallFrameGUIActivity.this.callConnected = true;
                            showConnectedState(CallFrameGUIActivity.this);
                            setupOutgoingAudio();
                        } else if (extra.equalsIgnoreCase(getString(R.string.call_end))) {
                            finishAfterDelay(CallFrameGUIActivity.this);
                        }
                        // Packet counts restart at connection so the first reading covers only the
                        // live call; the current speaker state is then sent again.
                        if (extra.equalsIgnoreCase(getString(R.string.connected))) {
                            SignalQuality.resetPacketCount();
                            qualityBar.setVisibility(View.VISIBLE);
                            setSpeaker(CallFrameGUIActivity.speakerOn);
                        }
                        if (extra.equalsIgnoreCase(getString(R.string.call_progressing))) {
                            setSpeaker(CallFrameGUIActivity.speakerOn);
                        }
                        // Returning here means a status intent is never also checked for the
                        // finish keys.
                        return;
                    }

                    extra = intent.getStringExtra("call_finish");
                    if (extra != null) {
                        finishAfterDelay(CallFrameGUIActivity.this);
                    }

                    extra = intent.getStringExtra("stop_dialogue");
                    if (extra != null) {
                        finishAfterDelay(CallFrameGUIActivity.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * An inner class so it can call this activity's finish when the handler runs it 200 ms after
     * posting.
     */
    private final class FinishCallTask implements Runnable {
        @Override
        public void run() {
            finish();
        }
    }


}
