package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

/**
 * Loader 0 of the favourites page: the starred contacts with a phone number and a name, matching
 * the fragment's search text, by name, with the columns bindView reads.
 */
final class FavoriteContactsLoader extends CursorLoader {

    FavoriteContactsLoader(ContactsFragment fragment, Context context) {
        super(context, TextUtils.isEmpty(fragment.searchText) ? ContactsContract.Contacts.CONTENT_URI
                        : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(fragment.searchText)),
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                ContactsContract.Contacts.STARRED + " = ? AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ? AND "
                        + ContactsContract.Contacts.DISPLAY_NAME + " != ?",
                new String[]{"1", "1", ""},
                "display_name COLLATE LOCALIZED ASC");
    }
}
