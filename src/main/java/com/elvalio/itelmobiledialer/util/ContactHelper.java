/*
 * Resolves a phone number to the device contact it belongs to, using the contacts provider's phone
 * lookup. Each public method asks lookup for one column, reads only the first matching row and
 * closes the cursor itself, so when several contacts share a number the first row the provider
 * returns wins.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

import logging.AppLogger;

/**
 * Looks up the device contact that has a phone number.
 */
public class ContactHelper {

    /**
     * Returns an open cursor holding just the requested column; the caller owns it and must close
     * it.
     */
    private static Cursor lookup(Context context, String number, String column) {
        // Uri.encode escapes characters such as '+' and '#' so the whole number stays one path
        // segment of the filter uri.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return context.getContentResolver().query(uri, new String[]{column}, null, null, null);
    }

    /** The contact's display name, null when no contact has the number. */
    public static String getContactName(Context context, String number) {
        Cursor cursor = lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    /** The contact's photo, null without contact or photo. */
    public static Bitmap getContactPhoto(Context context, String number) {
        Cursor cursor = lookup(context, number, ContactsContract.PhoneLookup._ID);
        Bitmap photo = null;
        if (cursor.moveToFirst()) {
            // The PhoneLookup _ID is the contact id, so it is appended to Contacts.CONTENT_URI to
            // reach that contact's photo; try-with-resources closes the stream even when decoding
            // fails.
            try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0)))) {
                if (stream != null) {
                    photo = BitmapFactory.decodeStream(stream);
                }
            } catch (IOException e) {
                AppLogger.warn(e);
            }
        }
        cursor.close();
        return photo;
    }

    /** The uri of the contact's photo, null without contact or photo. */
    public static Uri getContactPhotoUri(Context context, String number) {
        Cursor cursor = lookup(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
        String photoUri = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return photoUri == null ? null : Uri.parse(photoUri);
    }
}
