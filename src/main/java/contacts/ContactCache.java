package contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;

import database.CallLogManager;

/**
 * Names and photo uris of the device contacts by number, in the form CallLogManager.formatNumber
 * gives, so the call log, the SMS threads and the transaction log can show them.
 */
public class ContactCache {
    /** number -> display name */
    public static volatile HashMap<String, String> nameCache = new HashMap<>();
    /** number -> photo uri */
    public static volatile HashMap<String, String> imageCache = new HashMap<>();

    /**
     * Fills both caches again from the contacts provider. It runs in the background, so new maps
     * are filled and then take the place of the ones the screens read.
     */
    public static void load(Context context) {
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI}, null, null, null);
        CallLogManager formatter = CallLogManager.getInstance(context);
        HashMap<String, String> names = new HashMap<>();
        HashMap<String, String> images = new HashMap<>();
        while (phones.moveToNext()) {
            String number = formatter.formatNumber(phones.getString(0));
            names.put(number, phones.getString(1));
            if (phones.getString(2) != null) {
                images.put(number, phones.getString(2));
            }
        }
        phones.close();
        nameCache = names;
        imageCache = images;
    }
}
