/*
 * Lets the user replace the password kept under the "password" key of the private "MobileDialer"
 * preferences, then asks the dialer to register again. onCreate binds the two fields.
 * onChangePassword accepts the change only when both fields are non-empty and the old field equals
 * the stored value; otherwise it shows an alert and clears both fields.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import broadcast.LocalBroadcastHelper;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingImageManager;
import com.elvalio.mobiledialer.live_call_76786.R;

public class PasswordChangeDialogue extends BaseActivity {

    private EditText oldPasswordField;
    private EditText newPasswordField;

    public void onChangePassword(View view) {

        String currentPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();

        // Stays false when either field is empty, so empty input always ends in the error branch.
        boolean passwordChecked = false;
        if (oldPasswordField.getText().length() != 0 && newPasswordField.getText().length() != 0) {
            // When no password is stored, the lookup returns the new field's text, so the check
            // then passes only if the old and new entries are equal.
            String oldPasswordFromPreference = getSharedPreferences("MobileDialer", MODE_PRIVATE)
                    .getString("password", newPasswordField.getText().toString());
            passwordChecked = oldPasswordFromPreference.equals(oldPasswordField.getText().toString());
        }

        if (passwordChecked) {
            // commit writes synchronously, so the new password is saved before the registration
            // broadcast below is sent.
            getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
                    .putString("password", newPassword).commit();
            synchronized (this) {
                // The "start_registration" extra is an empty string; it is sent on the dialer GUI
                // action right after the new password is committed.
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("start_registration", "");
                LocalBroadcastHelper.getInstance(this).sendBroadcast(intent);
            }
            finish();
        } else {
            Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
            // Both fields are cleared on failure, so the user must enter the old and new passwords
            // again.
            oldPasswordField.setText("");
            newPasswordField.setText("");
        }
    }

    public void onCancel(View view) {
        finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogue_password_change);
        setTitle(R.string.change_password_title);

        Drawable iconDrawable = BrandingImageManager.getInstance(this).getDefaultIcon();
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, iconDrawable);

        oldPasswordField = (EditText) findViewById(R.id.old_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);

    }



}
