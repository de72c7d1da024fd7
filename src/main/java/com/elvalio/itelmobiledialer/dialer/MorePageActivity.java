package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import broadcast.LocalBroadcastHelper;

/**
 * The "more" page of the dial pad: opens the settings, the password change, the money transfer
 * and the sign-up, or exits the app.
 */
public class MorePageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_page);
    }

    public void onSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class).putExtra("started_from", "more_page"));
    }

    public void onChangePassword(View v) {
        startActivity(new Intent(this, PasswordChangeDialogue.class));
    }

    public void onMoneyTransfer(View v) {
        startActivity(new Intent(this, MoneyTransferActivity.class));
    }

    public void onSignUp(View v) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    /** RootActivity exits on the "splash_intent" exit request. */
    public void onExit(View v) {
        LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent("splash_intent").putExtra("exit", ""));
        finish();
    }
}
