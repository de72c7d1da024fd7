/*
 * Asks whether an outgoing call, whose number comes from the "phonenumber" extra, should be placed
 * through this app. Declining or pressing Back clears DialerService.interceptCall and hands the
 * number to the system dialer through an ACTION_CALL tel: intent. Accepting brings RootActivity
 * forward and broadcasts the number, stripped to digits, as "startcall" on the dialpad action.
 * Both paths finish the dialogue.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import broadcast.LocalBroadcastHelper;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.mobiledialer.live_call_76786.R;

public class OutgoingCallDialogue extends BaseActivity {


    private String phoneNumber;

    /**
     * The static flag is cleared first, so it is already false when startActivity dispatches the
     * ACTION_CALL intent below.
     */
    public void onNo(View view) {
        DialerService.interceptCall = false;

        // create the intent
        Intent intent = new Intent(Intent.ACTION_CALL);
        StringBuilder sb = new StringBuilder();
        sb.append("tel:");
        // The number is encoded for the tel: URI so characters keep their meaning, e.g. "+44 20#"
        // becomes "%2B44%2020%23".
        sb.append(Uri.encode(phoneNumber));
        intent.setData(Uri.parse(sb.toString()));
        // ACTION_CALL dials at once and needs the CALL_PHONE permission. Without it, startActivity
        // throws a SecurityException.
        startActivity(intent);
        finish();
    }

    public void onYes(View view) {
        Intent rootIntent = new Intent(this, RootActivity.class);
        // REORDER_TO_FRONT brings an existing RootActivity forward instead of stacking a new one,
        // and SINGLE_TOP reuses it when it is already on top.
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(rootIntent);

        // Every non-digit is removed. For example, "+1 (555) 123-4567" becomes "15551234567", so a
        // leading plus is lost.
        String digitsOnly = phoneNumber.replaceAll("\\D", "");
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("startcall", digitsOnly);
        LocalBroadcastHelper.getInstance(this).sendBroadcast(intent);
        finish();

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogue_outgoing);
        setTitle(R.string.app_name);
        TextView msg = (TextView) findViewById(R.id.msg);

        phoneNumber = getIntent().getStringExtra("phonenumber");

        // The two strings are joined with no separator, so any space between them has to come from
        // the first resource.
        String message = getString(R.string.do_you_want_to_call_using) + getString(R.string.app_name);

        msg.setText(message);
        Drawable iconDrawable = BrandingImageManager.getInstance(this).getDefaultIcon();
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, iconDrawable);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back declines, which still places the call through the system dialer, and the key is
        // consumed. Other keys return false unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onNo(null);
                return true;
            default:

        }
        return false;
    }

    @Override
    protected final void onPause() {

        super.onPause();
    }

    @Override
    protected final void onResume() {

        super.onResume();
    }

    @Override
    protected final void onUserLeaveHint() {

        super.onUserLeaveHint();
    }
}
