package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The "privacy policy" words of the settings' privacy text: opens the operator's policy page.
 */
public class PrivacyPolicyLinkSpan extends ClickableSpan {

    private final Context context;
    private final String url;

    public PrivacyPolicyLinkSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
