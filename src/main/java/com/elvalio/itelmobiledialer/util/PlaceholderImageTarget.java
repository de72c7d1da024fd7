/*
 * A Glide bitmap target that shows the bundled person drawable when a load starts and then sets
 * the loaded bitmap. Both writes go through the weak reference given to the constructor, not
 * through the view passed to the superclass.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.lang.ref.WeakReference;

final class PlaceholderImageTarget extends BitmapImageViewTarget {
    final WeakReference<ImageView> imageRef;
    /**
     * Used only to look up the placeholder drawable's resources.
     */
    final Activity activity;
    final int placeholderId;

    PlaceholderImageTarget(ImageView imageView, WeakReference<ImageView> weakReference, CallFrameGUIActivity callFrameGUIActivity) {
        super(imageView);
        imageRef = weakReference;
        activity = callFrameGUIActivity;
        // The placeholder is fixed here, so any drawable Glide passes to onLoadStarted is ignored.
        placeholderId = R.drawable.person;
    }

    @Override
    public final void onLoadStarted(Drawable drawable) {
        // Replaces whatever Glide offers as a placeholder with the person drawable.
        imageRef.get().setImageDrawable(activity.getResources().getDrawable(placeholderId));
    }

    @Override
    protected final void setResource(Bitmap bitmap) {
        // Glide calls this with the decoded bitmap once the load completes.
        imageRef.get().setImageBitmap(bitmap);
    }
}
