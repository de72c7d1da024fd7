package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;

import com.elvalio.itelmobiledialer.calllog.CallLogFragment;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The call-log tab of RootActivity: hosts a CallLogFragment; its menu goes to this screen's action
 * bar.
 */
public class CallLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new CallLogFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        ((RootActivity) getParent()).handleBackPressed();
    }
}
