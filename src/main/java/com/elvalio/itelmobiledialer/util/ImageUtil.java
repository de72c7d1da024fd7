package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.lang.ref.WeakReference;

/**
 * Contact pictures of the lists and the call screen.
 */
public class ImageUtil {

    /**
     * Loads the photo at photoUri into the view, or shows the person picture when there is none or
     * it fails; name labels the picture.
     */
    public static void loadContactImage(Context context, String photoUri, ImageView imageView, String name) {
        imageView.setContentDescription(name);
        Glide.with(context).load(photoUri).placeholder(R.drawable.person).error(R.drawable.person)
                .dontAnimate().into(imageView);
    }

    /** Loads the photo at photoUri into the call screen's view, showing the person picture while it loads. */
    public static void loadCalleeImage(CallFrameGUIActivity activity, Uri photoUri, ImageView imageView) {
        Glide.with(activity).load(photoUri).asBitmap()
                .into(new PlaceholderImageTarget(imageView, new WeakReference<>(imageView), activity));
    }
}
