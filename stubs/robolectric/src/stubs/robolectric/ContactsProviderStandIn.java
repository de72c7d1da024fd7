/*
 * Host stand-in for the device's contacts provider (authority "com.android.contacts"), which
 * Robolectric does not have. An in-memory SQLite database serves what the app queries: contacts
 * (all, by id, by name filter, starred), their phone numbers, the lookup of a number and the
 * contact's photo (its photo directory, and the image at its photo uri); and it takes the inserts of
 * raw contacts and their data rows (name, phone, photo) that a test or the start example makes.
 * Each raw contact is its own contact, with the same id.
 */
package stubs.robolectric;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_LOOKUP = 3, CONTACT_FILTER = 4,
            PHONES = 5, PHONE_LOOKUP = 6, RAW_CONTACTS = 7, DATA = 8, CONTACT_PHOTO = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "contacts/filter/*", CONTACT_FILTER);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
                        + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0, photo_uri TEXT,"
                        + " photo_thumb_uri TEXT, contact_presence INTEGER, contact_status TEXT)");
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataColumns.append(", data").append(i);
                }
                // number_digits: the phone number's digits, what a lookup by number compares.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, number_digits TEXT" + dataColumns + ")");
                db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, raw_contact_id AS contact_id, data1, data2,"
                        + " data3, data4, number_digits, display_name, lookup, starred, photo_uri, photo_thumb_uri,"
                        + " contact_presence, contact_status FROM data JOIN contacts ON contacts._id = raw_contact_id"
                        + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
                db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number,"
                        + " data2 AS type, data3 AS label, lookup, starred, photo_uri, photo_thumb_uri, number_digits"
                        + " FROM phones");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "contacts";
        String where = null;
        String[] whereArgs = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                break;
            case CONTACT_ID:
            // The lookup key in the uri is not used here: only the trailing id selects the
            // contact, whereas the real provider resolves a lookup uri by its key.
            case CONTACT_LOOKUP:
                where = "_id = ?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                break;
            case CONTACT_FILTER:
                where = "display_name LIKE ?";
                whereArgs = new String[]{"%" + uri.getLastPathSegment() + "%"};
                break;
            case CONTACT_PHOTO:
                table = "data";
                where = "raw_contact_id = ? AND mimetype = ?";
                whereArgs = new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE};
                break;
            case PHONES:
                table = "phones";
                break;
            case PHONE_LOOKUP:
                table = "phone_lookup";
                where = "number_digits = ?";
                // A number matches only when all of its digits equal the stored digits, so the
                // same number written with and without a country prefix finds nothing here; the
                // real provider compares numbers loosely.
                whereArgs = new String[]{uri.getLastPathSegment().replaceAll("\\D", "")};
                break;
            default:
                return null;
        }
        Cursor cursor = db.query(table, projection, DatabaseUtils.concatenateWhere(where, selection),
                selectionArgs == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if (MATCHER.match(uri) == RAW_CONTACTS) {
            ContentValues contact = new ContentValues();
            Integer starred = values.getAsInteger(ContactsContract.RawContacts.STARRED);
            contact.put("starred", starred == null ? 0 : starred);
            id = db.insert("contacts", null, contact);
            contact.put("lookup", String.valueOf(id));
            db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
        } else if (MATCHER.match(uri) == DATA) {
            String contactId = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID);
            String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
            ContentValues contact = new ContentValues();
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                contact.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                values.put("number_digits", values.getAsString(Phone.NUMBER).replaceAll("\\D", ""));
                contact.put("has_phone_number", 1);
                // Like the real provider, a contact without a name is shown by its number.
                db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ? AND display_name IS NULL",
                        new Object[]{values.getAsString(Phone.NUMBER), contactId});
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                // Like the real provider, the contact's photo is served at its photo directory.
                String photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI,
                        Long.parseLong(contactId)), Contacts.Photo.CONTENT_DIRECTORY).toString();
                contact.put("photo_uri", photoUri);
                contact.put("photo_thumb_uri", photoUri);
            }
            id = db.insert("data", null, values);
            if (contact.size() > 0) {
                db.update("contacts", contact, "_id = ?", new String[]{contactId});
            }
        } else {
            throw new UnsupportedOperationException("Not served by the stand-in: " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are refused here, and so are deletes below; the real provider serves both.
        throw new UnsupportedOperationException("Not served by the stand-in: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not served by the stand-in: " + uri);
    }

    /** The image at a contact's photo uri, as a file that holds its bytes. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        if (MATCHER.match(uri) == CONTACT_PHOTO) {
            try (Cursor cursor = query(uri, new String[]{Photo.PHOTO}, null, null, null)) {
                photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo at " + uri);
        }
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real provider returns the MIME type of each contacts uri.
        return null;
    }
}
