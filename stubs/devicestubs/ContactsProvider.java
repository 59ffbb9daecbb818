// Stand-in for the device's contacts provider (ContactsContract), for Robolectric, which has none.
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory contacts provider for authority ContactsContract.AUTHORITY
 * ("com.android.contacts"), registered by tests and the launcher with
 * {@code Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)}.
 * It starts empty. Each contact has an id, a display name and at most one phone number.
 *
 * <p>Supported:
 * <ul>
 * <li>insert(Contacts.CONTENT_URI, values) with Contacts.DISPLAY_NAME and, optionally,
 * CommonDataKinds.Phone.NUMBER ("data1"); it returns content://com.android.contacts/contacts/id.
 * </li>
 * <li>query of contacts (all, in id order) and contacts/# (that one, or an empty cursor), with
 * columns _id, display_name, has_phone_number.</li>
 * <li>query of phone_lookup/number (PhoneLookup.CONTENT_FILTER_URI with the number appended):
 * the contacts whose number PhoneNumberUtils.compare matches, with columns _id, display_name,
 * number; an empty cursor when none does.</li>
 * <li>delete of contacts/# or of all contacts.</li>
 * </ul>
 * A null projection means all columns. Selections, other columns, other uris and update throw
 * IllegalArgumentException or UnsupportedOperationException.
 */
public class ContactsProvider extends ContentProvider {

	public static final String[] CONTACT_COLUMNS = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.HAS_PHONE_NUMBER
	};

	public static final String[] PHONE_LOOKUP_COLUMNS = new String[] {
		ContactsContract.PhoneLookup._ID,
		ContactsContract.PhoneLookup.DISPLAY_NAME,
		ContactsContract.PhoneLookup.NUMBER
	};

	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int PHONE_LOOKUP = 3;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	/** One contact; number is null when it has none. */
	private static class Contact {
		long id;
		String name;
		String number;
	}

	private final LinkedHashMap<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
	private long nextId = 1;

	public ContactsProvider() {
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup", PHONE_LOOKUP);
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	// PhoneNumberUtils.compare(String, String) is deprecated but is the loose comparison, needing
	// no Context or country, that matches numbers the way the device's lookup does.
	@SuppressWarnings("deprecation")
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (selection != null && selection.trim().length() > 0)
			throw new IllegalArgumentException("Selections are not supported: " + selection);
		int match = match(uri);
		String[] all = match == PHONE_LOOKUP ? PHONE_LOOKUP_COLUMNS : CONTACT_COLUMNS;
		String[] cols = projection == null ? all : projection;
		for (String col : cols)
			if (!Arrays.asList(all).contains(col))
				throw new IllegalArgumentException("No such column: " + col);

		List<Contact> found = new ArrayList<Contact>();
		if (match == CONTACTS) {
			found.addAll(contacts.values());
		} else if (match == CONTACT_ID) {
			Contact c = contacts.get(ContentUris.parseId(uri));
			if (c != null)
				found.add(c);
		} else {
			List<String> segments = uri.getPathSegments();
			String number = segments.size() > 1 ? segments.get(1) : "";
			if (number.length() > 0)
				for (Contact c : contacts.values())
					if (c.number != null && PhoneNumberUtils.compare(c.number, number))
						found.add(c);
		}

		MatrixCursor cursor = new MatrixCursor(cols);
		for (Contact c : found) {
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				row[i] = valueOf(c, cols[i]);
			cursor.addRow(row);
		}
		if (getContext() != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != CONTACTS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		Contact c = new Contact();
		if (values != null) {
			for (Map.Entry<String, Object> e : values.valueSet()) {
				String key = e.getKey();
				Object v = e.getValue();
				if (ContactsContract.Contacts.DISPLAY_NAME.equals(key))
					c.name = v == null ? null : v.toString();
				else if (ContactsContract.CommonDataKinds.Phone.NUMBER.equals(key))
					c.number = v == null ? null : v.toString();
				else
					throw new IllegalArgumentException("No such column: " + key);
			}
		}
		c.id = nextId++;
		contacts.put(c.id, c);
		Uri newUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.id);
		notifyChange(newUri);
		return newUri;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		if (selection != null && selection.trim().length() > 0)
			throw new IllegalArgumentException("Selections are not supported: " + selection);
		int match = match(uri);
		int count;
		if (match == CONTACTS) {
			count = contacts.size();
			contacts.clear();
		} else if (match == CONTACT_ID) {
			count = contacts.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
		} else {
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update is not supported by this stand-in");
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
		case CONTACTS:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACT_ID:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		default:
			return ContactsContract.PhoneLookup.CONTENT_TYPE;
		}
	}

	private int match(Uri uri) {
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	private static Object valueOf(Contact c, String column) {
		if (ContactsContract.Contacts._ID.equals(column))
			return c.id;
		if (ContactsContract.Contacts.DISPLAY_NAME.equals(column))
			return c.name;
		if (ContactsContract.Contacts.HAS_PHONE_NUMBER.equals(column))
			return c.number != null && c.number.length() > 0 ? 1 : 0;
		return c.number; // PhoneLookup.NUMBER
	}

	private void notifyChange(Uri uri) {
		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);
	}
}
