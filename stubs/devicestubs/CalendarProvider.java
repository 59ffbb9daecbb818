/*
 * Stand-in for the device's calendar provider (CalendarContract), which Robolectric lacks:
 * calendars and events kept in memory. Tests and AppLauncher register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY).
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Uris: calendars, events and events/#. A selection is one "column = ?"; a null projection gives
 * every column of the table. Rows get an _id on insert.
 */
public class CalendarProvider extends ContentProvider {

	private static final String[] CALENDAR_COLUMNS = { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME };
	private static final String[] EVENT_COLUMNS = { Events._ID, Events.CALENDAR_ID, Events.TITLE,
			Events.DTSTART, Events.EVENT_LOCATION };

	private final List<ContentValues> calendars = new ArrayList<ContentValues>();
	private final List<ContentValues> events = new ArrayList<ContentValues>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	private boolean isCalendars(Uri uri) {
		return uri.getPathSegments().get(0).equals("calendars");
	}

	private boolean selected(ContentValues row, Uri uri, String selection, String[] args) {
		if (uri.getPathSegments().size() > 1 && ContentUris.parseId(uri) != row.getAsLong(Events._ID))
			return false;
		return selection == null || args[0].equals(row.getAsString(selection.split("=")[0].trim()));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
			String sortOrder) {
		if (projection == null)
			projection = isCalendars(uri) ? CALENDAR_COLUMNS : EVENT_COLUMNS;
		MatrixCursor cursor = new MatrixCursor(projection);
		// sortOrder is ignored, so rows come back in insertion order, where the platform provider
		// sorts by it.
		for (ContentValues row : isCalendars(uri) ? calendars : events)
			if (selected(row, uri, selection, args))
				addRow(cursor, row);
		return cursor;
	}

	/** Adds the row's values of the cursor's columns; ContactsProvider uses it too. */
	static void addRow(MatrixCursor cursor, ContentValues row) {
		String[] columns = cursor.getColumnNames();
		Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++)
			values[i] = row.get(columns[i]);
		cursor.addRow(values);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		// One counter numbers both tables, and no column is required, where the platform provider
		// refuses events that lack DTSTART, EVENT_TIMEZONE or CALENDAR_ID.
		long id = nextId++;
		row.put(Events._ID, id);
		(isCalendars(uri) ? calendars : events).add(row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		int count = 0;
		for (Iterator<ContentValues> it = (isCalendars(uri) ? calendars : events).iterator(); it.hasNext(); )
			if (selected(it.next(), uri, selection, args)) {
				it.remove();
				count++;
			}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// The platform provider returns MIME types here.
		return null;
	}
}
