package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvalio.mobiledialer.live_call_76786.R;

/**
 * Contact pictures of the lists.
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
}
