/*
 * Shows and saves the dialer's account and calling settings, held in the "MobileDialer" shared
 * preferences. onCreate fills the fields from those preferences and from a serialized StunInfo
 * file named by operator code and SIM subscription. The StunInfo flags then decide which option
 * groups stay visible. Radio buttons write their choice as soon as they are clicked, while text
 * fields and spinners are written only by onOk. onOk then broadcasts unregister, re-register,
 * stun-request or provider-restart intents, depending on whether the operator code changed and
 * whether its stun file exists. Every exit path goes through finishSettings, and a language change
 * restarts the whole process through AlarmManager.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SubscriptionUtil;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IncomingCallMsgReceiver;
import com.elvalio.mobiledialer.live_call_76786.R;

import broadcast.LocalBroadcastHelper;
import helpers.DialogCancelListener;
import helpers.IntentFactory;
import helpers.LanguageCancelListener;
import helpers.LanguageConfirmListener;
import helpers.WhatsAppClickListener;
import logging.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {
	/**
	 * Option groups that onCreate shows or hides from the StunInfo flags.
	 */
	private LinearLayout voipOptions;
	private LinearLayout callThroughOptions;
	private LinearLayout callThroughOptionalOptions;
	private LinearLayout passwordOptions;
	
	private EditText usernameInput;
	private EditText passwordInput;

	private EditText phoneInput;
	private EditText networkIdInput;
	private EditText operatorCodeInput;
	
	private EditText pinInput;
	private EditText callThroughPassInput;

	private Spinner accessNumberSpinner;
	private Spinner languageSpinner;
	private Spinner languageSelectSpinner;
	
	/**
	 * The "started_from" intent extra. When it is non-empty the action bar gets an up arrow and
	 * the clear-data menu item is hidden.
	 */
	private String startedFrom;
	/**
	 * Preferences file "MobileDialer", opened in onCreate. Every other method reads or writes it,
	 * so none may run before onCreate.
	 */
	private SharedPreferences prefs;
	/**
	 * Loaded from the stun file in onCreate, or a fresh default if loading fails. It is never null
	 * after onCreate, and onResume and onOk rely on that.
	 */
	private StunInfo stunInfo;
	private CheckBox privacyCheckBox;
	/**
	 * Main-looper handler that onResume uses to delay the privacy-policy setup.
	 */
	private Handler handler;
	public static final int NONE = 0;

	/**
	 * Taken from the whatsapp_number string resource in onCreate and read by openWhatsApp.
	 */
	private String whatsappNumber = "";

	/**
	 * Linear search that returns the first position whose element equals value. It returns 0 when
	 * nothing matches, so an unknown saved value selects the first spinner entry. For example, "x"
	 * in ["a","x"] gives 1, and "z" gives 0.
	 */
	private static int indexOfValue(String value, ArrayList<String> array) {

		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).equals(value)) {
				return i;
			}
		}
		return 0;

	}

	/**
	 * Click handler for every radio button on the screen. It stores the clicked button's resource
	 * id as the preference value, and onCreate passes those ids straight back to RadioGroup.check.
	 * Nothing is written when the button reports unchecked.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		// Choosing "don't always ask" shows the per-network (Wi-Fi and mobile) choices. Choosing
		// "always ask" hides them, which matches the visibility onCreate restores.
		case R.id.always_ask_no:
			if (checked) {
				prefs.edit().putInt("alwaysask", R.id.always_ask_no).commit();
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.always_ask_yes:

			if (checked) {
				prefs.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
			}
			break;
		case R.id.wifi_on_voip:
			if (checked)
				prefs.edit().putInt("wifion", R.id.wifi_on_voip).commit();
			break;
		case R.id.wifi_on_call_through:
			if (checked)
				prefs.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
			break;
		case R.id.g_on_voip:
			if (checked)
				prefs.edit().putInt("gon", R.id.g_on_voip).commit();
			break;
		case R.id.g_on_call_through:
			if (checked)
				prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
			break;
		case R.id.integrate_native_yes:
			if (checked)
				prefs.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
			break;
		case R.id.integrate_native_no:
			if (checked)
				prefs.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
			break;
		case R.id.auto_start_yes:
			if (checked)
				prefs.edit().putInt("autostart", R.id.auto_start_yes).commit();
			break;
		case R.id.auto_start_no:
			if (checked)
				prefs.edit().putInt("autostart", R.id.auto_start_no).commit();
			break;
		case R.id.codec_g711ulaw:
			if (checked)
				prefs.edit().putInt("audio_codec", R.id.codec_g711ulaw).commit();
			break;
		case R.id.codec_g711alaw:
			if (checked)
				prefs.edit().putInt("audio_codec", R.id.codec_g711alaw).commit();
			break;
		case R.id.codec_g729:
			if (checked)
				prefs.edit().putInt("audio_codec", R.id.codec_g729).commit();
			
			break;
		case R.id.codec_opus:
			if (checked)
				prefs.edit().putInt("audio_codec", R.id.codec_opus).commit();
			
			break;
		}
	}

	/**
	 * Puts the language spinner back on the saved position, for example after the change dialog is
	 * declined.
	 */
	public static void restoreLanguageSpinner(SettingsActivity activity) {
		activity.languageSelectSpinner.setSelection(activity.prefs.getInt("language_iso_position", 0));

	}


	/**
	 * Sets the language spinner to the saved position, using the same preference read as
	 * restoreLanguageSpinner.
	 */
	public static void syncLanguageSpinner(SettingsActivity activity) {
		activity.languageSelectSpinner.setSelection(activity.prefs.getInt("language_iso_position", 0));
	}


	/**
	 * Saves the new language position, then kills the process and schedules RootActivity to start
	 * again about 100 ms later. commit() is synchronous, so the position is on disk before
	 * System.exit runs.
	 */
	public static void restartForLanguage(SettingsActivity activity, int position) {
		activity.prefs.edit().putInt("language_iso_position", position).commit();

		Intent restartIntent = new Intent(activity, RootActivity.class);
		// Request code of the restart PendingIntent. With FLAG_CANCEL_CURRENT, a pending restart
		// that has the same code is replaced, not stacked.
		int pendingIntentId = 123456;
		int pendingFlags;
		// FLAG_IMMUTABLE is added only from API 23 (M), the first level that defines it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		else
			pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
		PendingIntent restartPendingIntent = PendingIntent.getActivity(activity, pendingIntentId, restartIntent, pendingFlags);
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartPendingIntent);
		System.exit(0);

	}

	/**
	 * Asks for a restart only when the chosen position differs from the saved one. The selection
	 * event for the saved position set in onCreate therefore opens no dialog. The listeners
	 * receive the activity, and the confirm listener also receives the new position.
	 */
	static void confirmLanguageChange(SettingsActivity activity, int position) {
		if (position!= activity.prefs.getInt("language_iso_position", 0)) {
			AppLogger.logFormatted("different language selected  %s", position);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog);

			builder.setMessage(activity.getString(R.string.restart_required_to_change_language));
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok_button, new LanguageConfirmListener(activity, position));
			builder.setNegativeButton(R.string.cancel, new LanguageCancelListener(activity));
			builder.setOnCancelListener(new DialogCancelListener(activity));

			builder.create().show();
		}
	}


	/**
	 * Hides the privacy text when the provider's billing URL is empty or the literal "null".
	 * Otherwise it links the annotated words to the operator's policy page. For example, billing
	 * URL "B" and op code "77" give "B/77/privacy-policy.html", and a URL already ending in "/"
	 * gets no second slash.
	 */
	private void setupPrivacyPolicy() {
		if (SIPProvider.getInstance().billingUrl.isEmpty() || SIPProvider.getInstance().billingUrl.equalsIgnoreCase("null")) {
			findViewById(R.id.privacyTV).setVisibility(View.GONE);
		} else {

			String opCode = prefs.getString("op_code", "");
			String website = SIPProvider.getInstance().billingUrl.trim();
			if (!website.endsWith("/")) {
				website += "/";
			}
			String url = website + opCode + "/privacy-policy.html";
			Log.i("dev-test", "privacy policy link " + url);
			SpannableString spannableString = new SpannableString(getText(R.string.privacy_text));

			// The words that privacy_text marks with its annotation, in every language, become
			// the link.
			Annotation link = spannableString.getSpans(0, spannableString.length(), Annotation.class)[0];
			// Only the first Annotation span in privacy_text is used, so that string must carry at
			// least one.
			spannableString.setSpan(new PrivacyPolicyLinkSpan(this, url), spannableString.getSpanStart(link), spannableString.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView privacyTV = (TextView) findViewById(R.id.privacyTV);
			privacyTV.setText(spannableString);
			privacyTV.setMovementMethod(LinkMovementMethod.getInstance());
			// A transparent highlight stops the text from showing a colored box when the link is
			// pressed.
			privacyTV.setHighlightColor(Color.TRANSPARENT);

		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs ActivityHelper's preparation before the layout is inflated.
		ActivityHelper.prepareActivity(this);

		startedFrom = getIntent().getStringExtra("started_from");

		setContentView(R.layout.activity_settings);

		handler = new Handler(Looper.getMainLooper());

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.title_settings));
			if (!TextUtils.isEmpty(startedFrom)) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}


		// Preferences are opened through the application context, so every screen shares the same
		// file.
		prefs = this.getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

		stunInfo = null;

		try {
			int sim_subscriptionId = SubscriptionUtil.getSubscriptionId(DialerService.currentSim);
			// Builds the stun file name from the op code, plus the subscription id when it is
			// non-zero. For example, op code "77" with subscription 3 gives "STUN_INFO_77_3", and
			// with subscription 0 it gives "STUN_INFO_77". clearStunInfo and onOk build the name
			// the same way.
			String stunFile = "STUN_INFO_" + prefs.getString("op_code", "") + (sim_subscriptionId == 0 ? "" : "_" + sim_subscriptionId);
			File stunFileObj = new File(getFilesDir(), stunFile);
			// Only files under 1 MiB are deserialized. A larger file is deleted and the defaults
			// are used.
			if (stunFileObj.exists() && (stunFileObj.length() < 1024 * 1024)) {
				try (FileInputStream in = openFileInput(stunFile); ObjectInputStream objectIn = new ObjectInputStream(in)) {
					stunInfo = (StunInfo) objectIn.readObject();
				}
			} else if (stunFileObj.exists()) {
				stunFileObj.delete();
			}
		} catch (Exception e) {
			// Any read or cast failure leaves stunInfo null, and the default object created below
			// takes its place.
			e.printStackTrace();
		}

		if (stunInfo == null) // no file or bad file
		{
			stunInfo = new StunInfo();
		}
		stunInfo.VOIP = true; // Force VOIP

		voipOptions = (LinearLayout) findViewById(R.id.voip_options);
		callThroughOptions = (LinearLayout) findViewById(R.id.callthrough_options);
		callThroughOptionalOptions = (LinearLayout) findViewById(R.id.callthrough_optional_options);

		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);

		phoneInput = (EditText) findViewById(R.id.phone);
		networkIdInput = (EditText) findViewById(R.id.network_id);
		operatorCodeInput = (EditText) findViewById(R.id.operator_code);
		accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
		languageSpinner = (Spinner) findViewById(R.id.language);
		languageSelectSpinner = (Spinner) findViewById(R.id.language_select);
		pinInput = (EditText) findViewById(R.id.pin);
		callThroughPassInput = (EditText) findViewById(R.id.callThrough_pass);
		privacyCheckBox = (CheckBox) findViewById(R.id.privacy_checkbox);

		View callerIdBar = findViewById(R.id.caller_id_container);
		callerIdBar.setVisibility(View.GONE);

		String opCode = prefs.getString("op_code", "");
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String phone = prefs.getString("phone", "");
		String networkId = prefs.getString("network_id", "");

		usernameInput.setText(username);
		passwordInput.setText(password);
		phoneInput.setText(phone);
		operatorCodeInput.setText(opCode);
		networkIdInput.setText(networkId);

		// The operator code field is shown only when the built-in opcode resource is empty. The
		// platinum dialer types hide it regardless, further down.
		if (getString(R.string.opcode).length() == 0) {
			findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
		} else {

			findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}

		passwordOptions = (LinearLayout) findViewById(R.id.password_options);
		@SuppressWarnings("unused")
		TextView changePass = (TextView) findViewById(R.id.change_pass_text);
		
		if(DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM)
		{
			findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}
		
		String language_list[] = getResources().getStringArray(R.array.language_list);
		ArrayAdapter<String> languageAdapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, language_list);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSelectSpinner.setAdapter(languageAdapter);

		languageSelectSpinner.setSelection(prefs.getInt("language_iso_position", 0));
		// Every selection, including the first one Spinner reports after layout, goes through
		// confirmLanguageChange, and that method ignores the saved position.
		languageSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {

				AppLogger.logFormatted("onItemSelected i =  %s", position);

				confirmLanguageChange(SettingsActivity.this, position);

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		

		// Each StunInfo flag hides its option group. When call-through is off, both call-through
		// groups are hidden, and the radio groups inside them are not initialised.
		if (!stunInfo.AUTO_PROVISION) {
			passwordOptions.setVisibility(View.GONE);
		}
		if (!stunInfo.VOIP) {
			callThroughOptionalOptions.setVisibility(View.GONE);
			voipOptions.setVisibility(View.GONE);
		}
		if (!stunInfo.CALLTHROUGH) {
			callThroughOptions.setVisibility(View.GONE);
			callThroughOptionalOptions.setVisibility(View.GONE);
		} else {
			boolean visibleThings = false;
			// The access-number spinner shows the country list, but its saved value is the access
			// number at the same index. This relies on country and accessNumbers being parallel
			// lists. onOk maps the index back the same way.
			if (stunInfo.country.size() > 1) {
				visibleThings = true;
				ArrayAdapter<String> accessNumberAdapter =
						new ArrayAdapter<String>
								(this, android.R.layout.simple_spinner_item, stunInfo.country);
				accessNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				accessNumberSpinner.setAdapter(accessNumberAdapter);
				accessNumberSpinner.setSelection
						(indexOfValue(prefs.getString("access", stunInfo.defaultAccessNumber.toString()),
								stunInfo.accessNumbers));
			} else {
				findViewById(R.id.accessnobar).setVisibility(View.GONE);
			}
			// Same parallel-list scheme: language names are shown, and the matching languageId is
			// stored.
			if (stunInfo.language.size() > 1) {
				visibleThings = true;
				ArrayAdapter<String> callThroughLanguageAdapter =
						new ArrayAdapter<String>
								(this, android.R.layout.simple_spinner_item, stunInfo.language);
				callThroughLanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				languageSpinner.setAdapter(callThroughLanguageAdapter);
				languageSpinner.setSelection(indexOfValue(prefs.getString("language", stunInfo.defaultLanguage.toString()), stunInfo.languageId));
			} else {
				findViewById(R.id.languagebar).setVisibility(View.GONE);
			}
			// Any non-zero authentication type shows the PIN field, and only type 2 also shows the
			// call-through password field.
			if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
				visibleThings = true;
				pinInput.setText(prefs.getString("PIN", ""));
			} else {
				findViewById(R.id.pinbar).setVisibility(View.GONE);
			}

			if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
				visibleThings = true;
				callThroughPassInput.setText(prefs.getString("pass", ""));
			} else {
				findViewById(R.id.passbar).setVisibility(View.GONE);
			}
			// The separator is hidden when no call-through input row was made visible above.
			if (!visibleThings) {
				findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
			}
			((RadioGroup) findViewById(R.id.always_ask)).check(prefs.getInt("alwaysask", R.id.always_ask_no));
			((RadioGroup) findViewById(R.id.wifi_on)).check(prefs.getInt("wifion", R.id.wifi_on_voip));
			((RadioGroup) findViewById(R.id.g_on)).check(prefs.getInt("gon", R.id.g_on_voip));
			// Repeats the visibility rule from onRadioButtonClicked, so the stored choice and the
			// shown rows agree on open.
			if (prefs.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
			} else {
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
			}

		}

		((RadioGroup) findViewById(R.id.integrate_native)).check(prefs.getInt("integratewithdialer", R.id.integrate_native_no));

		((RadioGroup) findViewById(R.id.autostart)).check(prefs.getInt("autostart", R.id.auto_start_no));

		((RadioGroup) findViewById(R.id.audio_codec)).check(prefs.getInt("audio_codec", R.id.codec_g729));
		// The codec group is checked from preferences but then hidden, so the codec stays at its
		// stored value or the G.729 default.
		findViewById(R.id.codec_options).setVisibility(View.GONE);
		// The app name is inserted into the agreement text of the checkbox.
		privacyCheckBox.setText(getString(R.string.privacy_text_2, getString(R.string.app_name)));
		setupPrivacyPolicy();

		whatsappNumber = getString(R.string.whatsapp_number);
		// The WhatsApp row appears only when the whatsapp_number resource is non-empty.
		if (!TextUtils.isEmpty(whatsappNumber)) {
			findViewById(R.id.whatsapp_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.whatsapp_layout).setOnClickListener(new WhatsAppClickListener(this));
		} else {
			findViewById(R.id.whatsapp_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Opens a WhatsApp chat for the configured number through an ACTION_VIEW intent.
	 */
	public static void openWhatsApp(SettingsActivity activity) {
		String whatsAppLink = "https://wa.me/" + activity.whatsappNumber;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(whatsAppLink));
		activity.startActivity(intent);
	}

	
	/**
	 * Deletes the stun files for both the current and the previous op code on the current SIM,
	 * then resets the SIP provider. deleteFile returns false for a file that is not there, and the
	 * logged status shows that. Both names are read from preferences, so op_code and last_op_code
	 * must be updated before this runs.
	 */
	private void clearStunInfo()
	{
		int sim_subscriptionId = SubscriptionUtil.getSubscriptionId(DialerService.currentSim);
		String currentStunFile = "STUN_INFO_" +  prefs.getString("op_code","")+ (sim_subscriptionId == 0 ? "" : "_" + sim_subscriptionId);
		AppLogger.prettyTrace ("Changing opcode. deleting old file: " + currentStunFile + " Status: " + deleteFile (currentStunFile) );
		String lastStunFile = "STUN_INFO_" +  prefs.getString("last_op_code","") + (sim_subscriptionId == 0 ? "" : "_" + sim_subscriptionId);
		AppLogger.prettyTrace ("Changing opcode. deleting old file Last opcode: " + lastStunFile + " Status: " + deleteFile (lastStunFile) );
		SIPProvider.getInstance().reset();
	}
	
	/**
	 * Saves the form and makes the service pick up the new account. It returns early with a toast,
	 * and saves nothing, when the agreement is unchecked, the username or password is empty, or
	 * the operator code is empty.
	 */
	public void onOk(View v) {
		if (!privacyCheckBox.isChecked())
		{
			Toast.makeText(this, "Please agree to terms and condition to save account information and continue", Toast.LENGTH_LONG).show();
			return;
		}

		String username = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();
		String operatorcode = operatorCodeInput.getText().toString();
		String phone = phoneInput.getText().toString();
		String networkId = networkIdInput.getText().toString();

		if (username.length() == 0 ||
			password.length() == 0	)
		{
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		}

		if (operatorcode.length() == 0)	{
			Toast.makeText(this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT).show();
			return;
		}	


		// An empty phone number is saved as the username.
		if ( phone.length() == 0 )
		{
			phone = username;
		}

		prefs.edit().putString("username", username)
		.putString("password", password)
		.putString("phone", phone)
		.putString("network_id", networkId)
		.putString("PIN", pinInput.getText().toString())
		.putString("pass", callThroughPassInput.getText().toString()).commit();
		// The call-through spinners have choices only when onCreate gave them more than one.
		if (stunInfo.CALLTHROUGH && stunInfo.country.size() > 1)
			prefs.edit().putString("access", stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition())).commit();
		if (stunInfo.CALLTHROUGH && stunInfo.language.size() > 1)
			prefs.edit().putString("language", stunInfo.languageId.get(languageSpinner.getSelectedItemPosition())).commit();
		
		// If the op code is unchanged and its stun info file exists, unregister and register again.
		// Otherwise store the new op code, clear the stun info and ask for it again or restart the SipProvider.
		
		
		IncomingCallMsgReceiver.getInstance(this);
		// Same op code as saved: the stun file decides whether a fresh stun request is needed or a
		// plain re-registration is enough.
		if (prefs.getString("op_code", "")
				.equals(operatorcode)) 
		{
			int sim_subscriptionId = SubscriptionUtil.getSubscriptionId(DialerService.currentSim);
			String stunFile = "STUN_INFO_" + prefs.getString("op_code", "") + (sim_subscriptionId == 0 ? "" : "_" + sim_subscriptionId);
			File stunFileObj = this.getBaseContext().getFileStreamPath(stunFile);
			if(!stunFileObj.exists())
			{
				Intent send_unregister_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				send_unregister_intent.putExtra("send_unregister", "");
				synchronized (this) {
					LocalBroadcastHelper.getInstance(this).sendBroadcast(send_unregister_intent);
				}

				// Remember the old op code and delete its stun info
				prefs.edit().putString("last_op_code", prefs.getString("op_code", "")).apply();
				prefs.edit().putString("op_code", operatorcode).apply();
				IncomingCallMsgReceiver.getInstance(this);
				clearStunInfo();
				// If there was a previous op code and the provider is running, registration is
				// paused and new stun info is requested. Otherwise the whole SIP provider is
				// restarted.
				if (!prefs.getString("last_op_code", "").isEmpty() && SIPProvider.providerRunning)
				{
					Intent send_stun_info_request_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					send_stun_info_request_intent.putExtra("pauseRegistrationAndSendStunRequest", "");
					synchronized (this) {
						LocalBroadcastHelper.getInstance(this).sendBroadcast(send_stun_info_request_intent);
					}
				} else {
					Intent send_restart_intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent",
							"restart_sip_provider",
							"");
					LocalBroadcastHelper.getInstance(this).sendBroadcast(send_restart_intent);
				}
			}
			else
			{

				// Same op code with saved stun info: unregister, then register again.
				Intent send_unregister_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				send_unregister_intent.putExtra("send_unregister", "");
				synchronized (this) {
					LocalBroadcastHelper.getInstance(this).sendBroadcast(send_unregister_intent);
				}

				// The stop flag is cleared before the start-registration broadcast, so
				// registration is not treated as stopped.
				SIPProvider.registrationStopped = false;

				Intent start_registration_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				start_registration_intent.putExtra("start_registration", "");
				synchronized (this) {
					LocalBroadcastHelper.getInstance(this).sendBroadcast(start_registration_intent);
				}
			}

		} else {
			// The op code changed. The old account is unregistered first, while op_code still
			// holds the old value, and then the same swap, clear and request-or-restart steps
			// follow.
			Intent send_unregister_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			send_unregister_intent.putExtra("send_unregister", "");
			synchronized (this) {
				LocalBroadcastHelper.getInstance(this).sendBroadcast(send_unregister_intent);
			}
			prefs.edit().putString("last_op_code", prefs.getString("op_code", "")).apply();
			prefs.edit().putString("op_code", operatorcode).apply();
			IncomingCallMsgReceiver.getInstance(this);
			clearStunInfo();
			if (!prefs.getString("last_op_code", "").isEmpty() && SIPProvider.providerRunning)
			{
				Intent send_stun_info_request_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				send_stun_info_request_intent.putExtra(
						"pauseRegistrationAndSendStunRequest", "");
				synchronized (this) {
					LocalBroadcastHelper.getInstance(this).sendBroadcast(send_stun_info_request_intent);
				}
			} else {
				Intent send_provider_restart_intent = IntentFactory.create(
						"com.elvalio.itelmobiledialer.dialerguiintent",
						"restart_sip_provider",
						"");
				LocalBroadcastHelper.getInstance(this).sendBroadcast(send_provider_restart_intent);
			}
		}

		// Marks first launch as done only after the settings are saved and the screen is closing,
		// and persists that flag synchronously.
		finishSettings();

		ITelMobileDialerGUI.firstLaunch = false;
		prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).commit();

	}

	/**
	 * Drops the stun info and received-call data, asks for new stun info, and leaves the account
	 * preferences as they are.
	 */
	public void onClearData(View v)
	{
		clearStunInfo();

		Intent send_stun_info_request_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		send_stun_info_request_intent.putExtra("pauseRegistrationAndSendStunRequest", "");
		synchronized (this) {
			LocalBroadcastHelper.getInstance(this).sendBroadcast(send_stun_info_request_intent);
		}
		IncomingCallMsgReceiver.getInstance(this).clearData();

		finishSettings();
	}

	/**
	 * Closes the settings screen, asking for credentials first if none are saved
	 */
	public final void finishSettings()
	{

		// If the saved username or password is still empty, the splash screen is asked by
		// broadcast to show its credential dialog before this screen closes.
		if (prefs.getString("username", "").length() == 0 || prefs.getString("password", "").length() == 0) {
			Intent showCredentialDialogIntent = new Intent("splash_intent");
			showCredentialDialogIntent.putExtra("showCredentialDialog", "");
			synchronized (this) {
				LocalBroadcastHelper.getInstance(this).sendBroadcast(showCredentialDialogIntent);
			}
		}


		setResult(RESULT_OK);

		// When this activity is hosted inside RootActivity, the parent closes it. A standalone
		// instance simply finishes.
		RootActivity parentActivity = (RootActivity)this.getParent();
		if (parentActivity != null) {
			parentActivity.closeSettings();
		} else {
			finish();
		}
	}

	/**
	 * When back button is pressed, close the settings screen
	 */
	@Override
	public final void onBackPressed() {
		finishSettings();
	}

	public void onCancel(View v) {
		finishSettings();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		// Clear data is offered only when the screen was not opened with a started_from extra.
		if (!TextUtils.isEmpty(startedFrom)) {
			menu.findItem(R.id.clearData).setVisible(false);
		}
		return true;
	}


	@Override

	public final boolean onOptionsItemSelected(MenuItem item) {

		// Every handled item is routed to the same method as the matching button or back press.
		// The method returns false in every case.
		if (item.getItemId() == R.id.clearData)

		{

			onClearData(null);

		} else if (item.getItemId() == R.id.save) {

			onOk(null);

		} else if (item.getItemId() == android.R.id.home) {

			onBackPressed();

		}

		return false;

	}

	@Override
	protected final void onResume() {
		// Focus is requested before the fields are refilled from preferences, so returning to the
		// screen shows saved values and not unsaved edits.
		operatorCodeInput.requestFocus();
		super.onResume();
		String opCode = prefs.getString("op_code", "");
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String phone = prefs.getString("phone", "");

		usernameInput.setText(username);
		passwordInput.setText(password);
		phoneInput.setText(phone);
		operatorCodeInput.setText(opCode);
		invalidateOptionsMenu();
		pinInput.setText(prefs.getString("PIN", ""));
		callThroughPassInput.setText(prefs.getString("pass", ""));
		// A saved language id that is not in languageId selects position 0, through indexOfValue.
		languageSpinner.setSelection(indexOfValue(prefs.getString("language", stunInfo.defaultLanguage.toString()), stunInfo.languageId));
		// The privacy link is built again one second later on the main thread, so a billing URL
		// that became available meanwhile is picked up.
		handler.postDelayed(() -> setupPrivacyPolicy(), 1000);
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// Hides the soft keyboard, using the window token of the username field, whenever the
		// screen is paused.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
	}


	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
