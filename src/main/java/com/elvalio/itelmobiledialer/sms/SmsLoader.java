package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.CallLogManager;

/**
 * Loads the latest messages of the open thread, oldest first. Each load asks for 20 more than the
 * previous one got, and stores what it got in requestedCount.
 */
final class SmsLoader extends CursorLoader {
    private final ShowSMSDetailsActivity activity;

    SmsLoader(ShowSMSDetailsActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public Cursor loadInBackground() {
        return CallLogManager.getInstance(getContext())
                .getMessages(activity.contactNumber, activity.requestedCount + 20);
    }

    /** On the main thread, where the activity reads requestedCount. */
    @Override
    public void deliverResult(Cursor cursor) {
        activity.requestedCount = cursor.getCount();
        super.deliverResult(cursor);
    }
}
