/*
 * Registers a phone number for the dialer and then activates it with a PIN. The number is checked
 * with PhoneNumberUtil, and a confirmation dialog then starts either the SMS flow or the
 * voice-call flow. Each flow sends request-type broadcasts to the dialer on a repeating
 * CountDownTimer. Replies come back through one receiver, either as local signup broadcasts or as
 * an incoming SMS. They move the screen between the number-entry and PIN-entry layouts, and a
 * success reply finishes the activity. The flags pinRequested, signupSucceeded and smsAcknowledged
 * are shared by the timers and the receiver, and they decide when the polling stops and what is
 * shown.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.hbb20.CountryCodePicker;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityThemeUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryRegistry;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.util.ArrayList;

import logging.AppLogger;

public class SignupActivity extends BaseActivity {
	private EditText phoneField;
	private EditText passwordField;
	private ProgressDialog progressDialog;
	private Button confirmButton;
	private Button resendButton;
	private Button noSmsButton;
	private String phoneNumber;
	private Button signupButton;
	private TextView infoText;
	private TextView titleText;
	private CountDownTimer countDownTimer;
	private SharedPreferences preferences;
	/**
	 * Numbers reported by TelephonyInfo for the SIM; only the first is used, to prefill the number
	 * field.
	 */
	ArrayList<String> simPhoneNumbers;
	public static final int DEFAULT_CODE = 0;

	/**
	 * Number-entry layout: the picker and number field are shown, and the PIN field and the
	 * PIN-step buttons are hidden; showPinEntry sets the opposite layout.
	 */
	private void resetSignupView() {
		signupButton.setVisibility(View.VISIBLE);
		countryCodePicker.setVisibility(View.VISIBLE);
		confirmButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
		noSmsButton.setVisibility(View.INVISIBLE);
		phoneField.setVisibility(View.VISIBLE);
		passwordField.setVisibility(View.GONE);
		titleText.setText(R.string.signup_text_1);
		infoText.setText(R.string.signup_info_1);
	}

	/**
	 * Switches to the PIN step and empties the PIN field so a rejected PIN is not shown again; the
	 * info text is formatted with the current phoneNumber, so onSignUp must have set it first.
	 */
	static void showPinEntry(SignupActivity activity) {
		activity.signupButton.setVisibility(View.INVISIBLE);
		activity.countryCodePicker.setVisibility(View.GONE);
		activity.confirmButton.setVisibility(View.VISIBLE);
		activity.resendButton.setVisibility(View.VISIBLE);
		activity.noSmsButton.setVisibility(View.VISIBLE);
		activity.phoneField.setVisibility(View.GONE);
		activity.passwordField.setVisibility(View.VISIBLE);
		activity.passwordField.setText("");
		activity.passwordField.requestFocus();
		activity.titleText.setText(R.string.signup_text_2);
		activity.infoText.setText(String.format(activity.getString(R.string.signup_info_2), activity.phoneNumber));
	}

	/**
	 * Keeps a single progress dialog: if one is already showing, only its message changes, so the
	 * SMS wait and the PIN check can hand over without stacking dialogs.
	 */
	static void showProgress(SignupActivity activity, String message) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.setMessage(message);
		} else {
			activity.progressDialog = ProgressDialog.show(activity, "", message, true);
		}
	}

	/**
	 * Nulling the field lets the next showProgress open a fresh dialog instead of updating a
	 * dismissed one.
	 */
	static void hideProgress(SignupActivity activity) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityThemeUtil.applyTheme(this);
		setContentView(R.layout.activity_signup_main);

		signupButton = (Button) findViewById(R.id.signup);
		confirmButton = (Button) findViewById(R.id.signup2);
		resendButton = (Button) findViewById(R.id.resend);
		noSmsButton = (Button) findViewById(R.id.nosms);

		titleText = (TextView) findViewById(R.id.text1);
		infoText = (TextView) findViewById(R.id.text2);
		countryCodePicker = (CountryCodePicker) findViewById(R.id.text_country_code);
		phoneField = (EditText) findViewById(R.id.numberfield);

		passwordField = (EditText) findViewById(R.id.passfield);
		// The same preferences file holds TEMP_PIN, username and phone, which the flows below
		// write.
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// One receiver is registered both for local signup broadcasts and for system SMS_RECEIVED,
		// and onReceive tells them apart by action; onDestroy unregisters it from both.
		LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(signupReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		Drawable d = getResources().getDrawable(R.drawable.arrow_down);
		d.setBounds(0, 0, 30, 30);

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		simCountryCode = tm.getSimCountryIso();
		// Later overwritten by the guarded fetch below, which replaces it only when the call
		// succeeds.
		simPhoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();

		String lastCountryIso = "";
		// First pass: a SIM ISO that the registry does not know falls back to the "BD" entry; an
		// empty ISO leaves selectedCountry unset here.
		if (simCountryCode != null && simCountryCode.length() != 0) {
			lastCountryIso = simCountryCode;
			selectedCountry = CountryRegistry.countriesByIso.get(lastCountryIso);
			if (selectedCountry == null) {
				countryCodePicker.setCountryForNameCode("BD");
				selectedCountry = CountryRegistry.countriesByIso.get("BD");
			}
		}

		// Starting from an empty list means an exception from TelephonyInfo leaves no prefill
		// rather than an unset list.
		simPhoneNumbers = new ArrayList<>();
		try {
			simPhoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;

		// hide the info bar on small screens
		if (height < 480) {
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}

		resetSignupView();
		String simCountryIso = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
		// Recomputes the country from the SIM ISO, and this result replaces the first pass; on a
		// miss it looks up the name "Bangladesh".
		selectedCountry = CountryRegistry.countriesByIso.get(simCountryIso);
		if (selectedCountry == null) {
			selectedCountry = CountryRegistry.countriesByName.get("Bangladesh");
		}
		if (selectedCountry != null) {
			countryCodePicker.setCountryForNameCode(selectedCountry.isoCode);

			String simNumber = null;
			if (simPhoneNumbers != null && !simPhoneNumbers.isEmpty()) {
				simNumber = simPhoneNumbers.get(0);
				// The formatted number is expected to start with the dial code, and substring
				// removes dialCode.length() characters; with a two-digit code, for example, the
				// first two characters are dropped and the local part is left in the field.
				simNumber = ActivityThemeUtil.formatPhoneNumber(Integer.parseInt(selectedCountry.dialCode), simNumber);
				simNumber = simNumber.substring(selectedCountry.dialCode.length());
				phoneField.setText(simNumber);
				phoneField.setSelection(phoneField.length());
			}
		}

		countryCodePicker.setShowPhoneCode(true);
		countryCodePicker.showFlag(true);
		// Last fallback, for when the registry has no "Bangladesh" entry either.
		if (selectedCountry == null) {
			countryCodePicker.setCountryForNameCode("BD");
			selectedCountry = CountryRegistry.countriesByIso.get("BD");
		}

		if (selectedCountry != null)
			countryCodePicker.setCountryForNameCode(selectedCountry.isoCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(3);
		}
		return false;
	}

	// validates the number and asks how the password should be delivered
	public void onSignUp(View v) {
		resetSignupView();
		phoneNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneField.getText().toString();
		String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String logStr = "Number: " + phoneNumber + " CC: "
				+ phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", "")));
		boolean isValidNumber = false;
		AppLogger.log(logStr);
		try {
			// The picker code already includes "+", so the prefix is added only if that ever
			// changes.
			String fullNumber = !phoneNumber.startsWith("+") ? "+" + phoneNumber : phoneNumber;
			PhoneNumber number = phoneUtil.parse(fullNumber,
					phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", ""))));
			isValidNumber = phoneUtil.isValidNumber(number);
		} catch (Exception e) {
			System.err.println("NumberParseException was thrown: " + e.toString());
		}

		// An invalid but non-empty number can still go on after confirmation, and that path always
		// uses the SMS dialog 4, not dialog 5.
		if (!isValidNumber && phoneField.getText().length() != 0) {
			String message = getString(R.string.entered_number_not_valid);
			OnClickListener onClickListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(4);
					showDialog(4);

				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton(R.string.continue_button, onClickListener)
					.setNegativeButton(R.string.cancel, new CancelClickListener());
			builder.show();
		} else if (phoneField.getText().length() == 0) {
			Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
		} else {
			// Only when the SIP provider is running: dialog 5 (the phone sends its own SMS) or
			// dialog 4 (wait for an SMS), chosen by signupBySmsFromPhone.
			if (SIPProvider.providerRunning) {
				if (SIPProvider.signupBySmsFromPhone) {
					// Managed dialogs are cached by id, so removing the dialog first makes
					// onCreateDialog build it again with the current phoneNumber in its text.
					removeDialog(5);
					showDialog(5);
				} else {
					removeDialog(4);
					showDialog(4);
				}
			} else {
				Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
			}
		}
	}

	// activating with sms password
	public void onActivate(View v) {
		if (passwordField.getText().length() == 0) {
			Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
		} else {
			// The broadcasts sent from here carry only a request type; the typed PIN is left under
			// TEMP_PIN, written with commit so it is stored before the task posts.
			preferences.edit().putString("TEMP_PIN", passwordField.getText().toString()).commit();
			new Handler().post(new PinVerifyTask());
		}
	}

	public void onVoice(View v) {
		removeDialog(1);
		showDialog(1);
	}

	public void onResend(View v) {
		// Clearing the flag lets the next SMS wait send signup requests again.
		smsAcknowledged = false;
		phoneField.setText("");
		resetSignupView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted to the field so it runs once the view is attached and its window token exists,
		// which the keyboard toggle needs.
		phoneField.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInputFromWindow(phoneField.getApplicationWindowToken(),
							InputMethodManager.SHOW_FORCED, 0);
				}
				phoneField.requestFocus();
			}
		});
	}

	/**
	 * Set by PinVerifyTask and cleared by a failed or unsuccessful reply; the PIN timer keeps
	 * polling only while it is true.
	 */
	boolean pinRequested;
	private boolean signupSucceeded = false;

	/**
	 * Builds the managed dialogs: 1 is the voice call, 3 is the exit confirmation, 4 waits for an
	 * SMS, and 5 sends an SMS from the device; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Builder builder = null;
		switch (id) {
			case 1: // ivr mode
				String msg = String.format(getString(R.string.signup_message_send_pass_by_ivr),
						phoneNumber, getString(R.string.app_name));
				builder = new Builder(this).setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
						.setTitle(R.string.continue_button)
						.setMessage(msg)
						.setPositiveButton(R.string.ok_button, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Asks the dialer for a voice call; no timer is started on this
								// path.
								sendDialerRequest(SignupActivity.this, "voicecall");
							}

						});

				builder.setNegativeButton(R.string.cancel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						phoneField.setText("");

					}
				});
				break;

			case 4: // sms mode
				String msg2 = String.format(
						getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name),
						phoneNumber);

				builder = new Builder(this).setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
						.setTitle(R.string.continue_button)
						.setMessage(msg2)
						.setPositiveButton(R.string.ok_button, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new Handler().post(new SmsWaitTask());
							}
						});

				builder.setNegativeButton(R.string.cancel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						phoneField.setText("");
						dismissDialog(4);
					}
				});
				break;

			case 5: // sms mode
				builder = new Builder(this).setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
						.setTitle(R.string.continue_button)
						.setMessage(R.string.signup_message_want_to_send_sms)
						.setPositiveButton(R.string.ok_button, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new Handler().post(new Runnable() {
									public void run() {
										// The SMS text is the IMEI with an "IMEI:" prefix. If
										// sending succeeds, the same SMS wait as dialog 4 starts,
										// and any exception shows a retry toast instead.
										String imei = "IMEI:" +
												ActivityThemeUtil.getImei(SignupActivity.this);

										try {
											SmsManager smsManager = SmsManager.getDefault();
											smsManager.sendTextMessage("01500000000", null,
													imei, null, null);
											Toast.makeText(getApplicationContext(),
													R.string.sms_sent,
													Toast.LENGTH_LONG).show();
											new Handler().post(new SmsWaitTask());

										} catch (Exception e) {
											Toast.makeText(getApplicationContext(),
													R.string.sms_failed_try_again,
													Toast.LENGTH_LONG)
													.show();
											e.printStackTrace();
										}
									}
								});
							}

						});

				builder.setNegativeButton(R.string.cancel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						phoneField.setText("");
						dismissDialog(5);
					}
				});
				break;

			case 3: // back press exit warning

				builder = new Builder(this).setIcon(BrandingImageManager.getInstance(this).getDefaultIcon())
						.setMessage(R.string.exit_confirmation)
						.setTitle(R.string.exit_title)
						.setPositiveButton(R.string.yes_button, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Tells a splash screen listening for this action to exit as well,
								// then closes this screen.
								Intent exitIntent = new Intent("splash_intent");
								exitIntent.putExtra("exit", "");
								LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(exitIntent);
								finish();
							}
						});

				builder.setNegativeButton(R.string.no_button, null);

				break;
		}
		if (builder != null) {
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Polls the dialer to verify the stored PIN until success, a failure reply, or the 20-second
	 * timeout.
	 */
	private class PinVerifyTask implements Runnable {
		@Override
		public void run() {
			pinRequested = true;

			AppLogger.log("OnActivateRunnable");
			showProgress(SignupActivity.this,
					getString(R.string.singup_in_progress));
			// A timer still running, such as the SMS wait's, ends here, so its finish cannot clear the field.
			if (countDownTimer != null)
				countDownTimer.cancel();
			// Ticks about every 2 s for 20 s, so roughly ten pinverification requests go out while
			// pinRequested stays true.
			countDownTimer = new CountDownTimer(20000, 2000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (pinRequested) {
						sendDialerRequest(SignupActivity.this, "pinverification");
						AppLogger.log("Sending intent mesage to Service for pinverification");
					} else {
						// pinRequested was cleared by a failed or unsuccessful reply. Polling
						// stops, and unless success already arrived, the user is returned to PIN
						// entry with an invalid-password toast.
						countDownTimer.cancel();
						if (!signupSucceeded) {
							Toast.makeText(SignupActivity.this, R.string.invalid_password,
									Toast.LENGTH_LONG).show();

							showPinEntry(SignupActivity.this);
							hideProgress(SignupActivity.this);
							signupSucceeded = false;
						}
					}

				}

				@Override
				public void onFinish() {
					// On timeout the PIN screen comes back either way; the toast appears only if
					// no success reply set signupSucceeded.
					showPinEntry(SignupActivity.this);
					hideProgress(SignupActivity.this);
					if (!signupSucceeded) {
						Toast.makeText(SignupActivity.this, R.string.invalid_password,
								Toast.LENGTH_LONG).show();
						signupSucceeded = false;
					}
				}

			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Both registrations must be removed, and the timer is cancelled so its callbacks do not
		// touch a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
		unregisterReceiver(signupReceiver);
		if (countDownTimer != null)
			countDownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Every request to the dialer goes through this local broadcast and differs only in the
	 * requesttype extra.
	 */
	static void sendDialerRequest(SignupActivity activity, String requestType) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("requesttype", requestType);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	private BroadcastReceiver signupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String smsText = "";
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;
				final Object[] pdusObj = (Object[]) bundle.get("pdus");
				// Only the first PDU is decoded, so for a multi-part message only the first
				// segment is read.
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
				String msgFrom, msgBody;
				msgBody = sms.getMessageBody();
				msgFrom = sms.getOriginatingAddress();
				// Messages from any sender other than the configured signup sender string
				// (compared ignoring case) are ignored.
				if (!msgFrom.equalsIgnoreCase(getString(R.string.signup_sms_token))) {
					return;
				}
				smsText = msgFrom + ":" + msgBody;
				Toast.makeText(SignupActivity.this, smsText, Toast.LENGTH_LONG).show();

				// The whole message body is stored as the PIN, exactly as it arrives.
				preferences.edit().putString("TEMP_PIN", msgBody).commit();

				new Handler().post(new PinVerifyTask());
				// The posted task runs after this line, so the dialog closed here is reopened by
				// PinVerifyTask with the verification message.
				hideProgress(SignupActivity.this);

			} else if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
				Bundle b = intent.getExtras();
				if (b == null)
					return;

				String requestType = b.getString("requesttype");

				// Success stops the PIN polling, asks the dialer to restart its SIP provider, and
				// closes the screen.
				if (requestType.equalsIgnoreCase("success")) {
					countDownTimer.cancel();
					hideProgress(SignupActivity.this);
					Toast.makeText(SignupActivity.this, R.string.signup_success,
							Toast.LENGTH_LONG).show();
					signupSucceeded = true;

					synchronized (SignupActivity.this) {
						Intent restartIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						restartIntent.putExtra("restart_sip_provider", "");
						LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(restartIntent);
					}
					finish();
				} else if (requestType.equalsIgnoreCase("sms_ack")) {
					// Stops the SMS wait's timer from sending further signup requests; that timer
					// still runs to its end, and onFinish shows the PIN step again.
					smsAcknowledged = true;
					showPinEntry(SignupActivity.this);
				} else if (requestType.equalsIgnoreCase("pin_received")) {
					new Handler().post(new PinVerifyTask());
					hideProgress(SignupActivity.this);
				} else if (requestType.equalsIgnoreCase("failed")
						|| requestType.equalsIgnoreCase("unsuccessful")) {
					// Only takes effect through a running PinVerifyTask, whose next tick sees the
					// cleared flag and reports an invalid PIN.
					pinRequested = false;
					signupSucceeded = false;
				}

			}
		}
	};
	/**
	 * Written by the receiver and onResend and read in the SMS timer's ticks.
	 */
	private volatile boolean smsAcknowledged = false;

	/**
	 * Saves the number, shows a waiting dialog, and repeats the signup request until the dialer
	 * acknowledges the SMS or 30 s pass.
	 */
	private class SmsWaitTask implements Runnable {
		@Override
		public void run() {
			// Only digits are kept, so "+447700900123" is stored as "447700900123" under both
			// username and phone.
			preferences
					.edit()
					.putString("username",
							phoneNumber.replaceAll("\\D", ""))
					.putString("phone",
							phoneNumber.replaceAll("\\D", "")).commit();

			showProgress(SignupActivity.this,
					getString(R.string.waiting_for_sms));

			// Ticks about every 3 s over 30 s, so about ten signup requests go out unless sms_ack
			// arrives first.
			countDownTimer = new CountDownTimer(30000, 3000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (!smsAcknowledged) {
						sendDialerRequest(SignupActivity.this, "signup");
					}
				}

				@Override
				public void onFinish() {
					// Timeout moves to PIN entry whether or not an acknowledgement came, so the
					// user can still type a PIN by hand.
					showPinEntry(SignupActivity.this);
					hideProgress(SignupActivity.this);
				}

			}.start();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for countryPickerRequestCode updates the picker;
		// selectedCountry itself is not changed here.
		if (resultCode == RESULT_OK && requestCode == countryPickerRequestCode) {
			Country country = (Country) data.getParcelableExtra("KEY_COUNTRY");
			if (country != null) {
				countryCodePicker.setCountryForNameCode(country.isoCode);
			}
		}
	}

	/**
	 * Request code that onActivityResult matches for the country picker result.
	 */
	private int countryPickerRequestCode = 110;
	/**
	 * SIM country ISO read in onCreate; an empty or null value skips the first country lookup.
	 */
	private String simCountryCode;
	private CountryCodePicker countryCodePicker;
	/**
	 * Country chosen in onCreate from the SIM or the fallbacks, and used to prefill the picker and
	 * to strip the dial code from the SIM number.
	 */
	Country selectedCountry;
}
