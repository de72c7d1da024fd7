package com.elvalio.itelmobiledialer.util;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: each is created in the language chosen in settings. Screens set
 * their theme themselves (ActivityThemeUtil), dialogues keep the one of the manifest.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.applyLanguage(this);
    }
}
