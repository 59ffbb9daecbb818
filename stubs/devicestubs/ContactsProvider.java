/*
 * Stand-in for the device's contacts provider (ContactsContract), which Robolectric lacks:
 * contacts with a name and a phone number, kept in memory. Tests and AppLauncher register it
 * with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uris: contacts (insert with DISPLAY_NAME and Phone.NUMBER, or list all), contacts/# (that
 * contact) and phone_lookup/number (the contacts whose number matches). A null projection gives
 * _id and display_name.
 */
public class ContactsProvider extends ContentProvider {

	private final List<ContentValues> contacts = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@SuppressWarnings("deprecation")
	private boolean selected(ContentValues contact, Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 2)
			return true;
		if (path.get(0).equals("phone_lookup"))
			return contact.getAsString(Phone.NUMBER) != null
					&& PhoneNumberUtils.compare(contact.getAsString(Phone.NUMBER), path.get(1));
		return ContentUris.parseId(uri) == contact.getAsLong(Contacts._ID);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
			String sortOrder) {
		if (projection == null)
			projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };
		MatrixCursor cursor = new MatrixCursor(projection);
		// selection, args and sortOrder are ignored, where the platform provider filters and sorts
		// by them.
		for (ContentValues contact : contacts)
			if (selected(contact, uri))
				CalendarProvider.addRow(cursor, contact);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues contact = new ContentValues(values);
		// A contact can be inserted here directly with a name and a number, unlike the platform
		// provider, which takes new contacts only through raw contacts and data rows.
		contact.put(Contacts._ID, contacts.size() + 1);
		contacts.add(contact);
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, contacts.size());
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
