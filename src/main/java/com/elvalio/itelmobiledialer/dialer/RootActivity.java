package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.mobiledialer.live_call_76786.R;

import broadcast.LocalBroadcastHelper;
import helpers.IntentFactory;

/**
 * The launcher: a header with the registration image and the balance over three tabs, the dial
 * pad, the contacts and the call log. Each tab is an embedded activity whose parent is this one;
 * the current tab's window is shown in tab_frame. At first launch the settings are embedded the
 * same way until they are saved.
 */
public class RootActivity extends TabActivity implements TabHost.OnTabChangeListener {

    private static final String DIALER_TAB = "dialer";
    private static final String CONTACTS_TAB = "contacts";
    private static final String CALL_LOG_TAB = "calllog";
    private static final String SETTINGS = "settings";
    /** How long the splash covers the screen at start. */
    private static final long SPLASH_MILLIS = 2000;
    /** The permissions the calls, contacts and call-through need, asked for once at start. */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.PROCESS_OUTGOING_CALLS};

    private ViewGroup tabFrame;
    private ImageView registrationImage;
    private TextView balanceView;

    /** "splash_intent": showCredentialDialog asks for the account on the dial pad, exit quits. */
    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("showCredentialDialog")) {
                showDialerTab();
                getCurrentActivity().showDialog(13);
            } else if (intent.hasExtra("exit")) {
                exit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.prepareActivity(this);
        setContentView(R.layout.activity_root);
        tabFrame = findViewById(R.id.tab_frame);
        registrationImage = findViewById(R.id.registration_image);
        balanceView = findViewById(R.id.balance);
        LocalBroadcastHelper.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
        SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        ITelMobileDialerGUI.firstLaunch = prefs.getBoolean("first_launch", true);
        ActivityCompat.requestPermissions(this, PERMISSIONS, 0);

        // The splash, from the operator's last download settings; a festival splash is fetched for the next start.
        ImageView splash = findViewById(R.id.splash);
        BrandingImageManager branding = BrandingImageManager.getInstance(this);
        branding.loadSplash(this, splash, prefs.getLong("image_checksum", 0), prefs.getBoolean("enable_customization", false));
        if (prefs.getLong("festival_splash_duration", 0) != 0) {
            branding.downloadSplashGif();
        }
        splash.postDelayed(() -> splash.setVisibility(View.GONE), SPLASH_MILLIS);

        TabHost tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);
        // Every tab shows tab_frame; onTabChanged puts the tab's activity in it. A content id
        // would be hidden by each addTab, so the frame is handed over by a factory.
        tabHost.addTab(tabHost.newTabSpec(DIALER_TAB).setIndicator(getString(R.string.tab_dialpad)).setContent(tag -> tabFrame));
        tabHost.addTab(tabHost.newTabSpec(CONTACTS_TAB).setIndicator(getString(R.string.contacts)).setContent(tag -> tabFrame));
        tabHost.addTab(tabHost.newTabSpec(CALL_LOG_TAB).setIndicator(getString(R.string.tab_call_log)).setContent(tag -> tabFrame));
        showDialerTab();
        if (ITelMobileDialerGUI.firstLaunch) {
            show(SETTINGS, SettingsActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }

    @Override
    public void onTabChanged(String tag) {
        if (tag.equals(CONTACTS_TAB)) {
            show(tag, PhoneBookActivity.class);
        } else if (tag.equals(CALL_LOG_TAB)) {
            show(tag, CallLogActivity.class);
        } else {
            show(tag, ITelMobileDialerGUI.class);
        }
    }

    /** Starts or resumes the embedded activity of this id and shows its window. */
    private void show(String id, Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        tabFrame.removeAllViews();
        tabFrame.addView(getLocalActivityManager().startActivity(id, intent).getDecorView());
    }

    public void showDialerTab() {
        getTabHost().setCurrentTab(0);
        show(DIALER_TAB, ITelMobileDialerGUI.class);
    }

    /** Back on the contacts or the call log returns to the dial pad. */
    public void handleBackPressed() {
        showDialerTab();
    }

    /** Called by the embedded settings when they close. */
    public void closeSettings() {
        getLocalActivityManager().destroyActivity(SETTINGS, true);
        showDialerTab();
    }

    public void setRegistrationImage(boolean registered) {
        registrationImage.setImageResource(registered
                ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
    }

    public void updateBalance(String balance) {
        balanceView.setText(balance);
    }

    /** The operator's name from its info; the app's name while that is not known. */
    public String getOperatorName() {
        String name = SIPProvider.getStunInfo().operatorName;
        return name.isEmpty() ? getString(R.string.app_name) : name;
    }

    /** Asks the engine to register again. */
    public void retryConnection() {
        sendToEngine("start_registration", "");
    }

    /** Asks the engine for the rate of the typed number; it answers with rate_duration. */
    public void onNumberChanged(String number) {
        sendToEngine("rate_request", number);
    }

    /** Unregisters, stops the service and closes the app. */
    public void exit() {
        sendToEngine("send_unregister", "");
        stopService(new Intent(this, DialerService.class));
        finish();
    }

    private void sendToEngine(String key, String value) {
        LocalBroadcastHelper.getInstance(this).sendBroadcast(
                IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", key, value));
    }
}
