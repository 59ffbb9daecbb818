// Stand-in for the device's calendar provider (CalendarContract), for Robolectric, which has none.
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-memory calendar provider for authority CalendarContract.AUTHORITY ("com.android.calendar"),
 * registered by tests and the launcher with
 * {@code Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY)}.
 * It starts empty.
 *
 * <p>Tables, with their columns:
 * <ul>
 * <li>calendars (Calendars.CONTENT_URI): _id, calendar_displayName, name.</li>
 * <li>events (Events.CONTENT_URI): _id, calendar_id, title, dtstart, dtend, eventLocation,
 * eventTimezone, description.</li>
 * </ul>
 *
 * <p>Supported: query of calendars, calendars/#, events and events/# (a null projection means all
 * columns; rows come in _id order, sortOrder is ignored); insert into calendars or events (the
 * provider assigns _id and ignores a given one; any other column of the table may be given; the
 * new row's uri is returned); update and delete of calendars, calendars/#, events and events/#.
 * A selection is either null or columns compared with "column = ?" joined by AND, the values
 * given in selectionArgs; values are compared as strings. Anything else, such as an unknown uri or
 * column, throws IllegalArgumentException.
 */
public class CalendarProvider extends ContentProvider {

	public static final String[] CALENDAR_COLUMNS = new String[] {
		CalendarContract.Calendars._ID,
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
		CalendarContract.Calendars.NAME
	};

	public static final String[] EVENT_COLUMNS = new String[] {
		CalendarContract.Events._ID,
		CalendarContract.Events.CALENDAR_ID,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.DTEND,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.DESCRIPTION
	};

	private static final String ID = CalendarContract.Calendars._ID;

	private static final int CALENDARS = 1;
	private static final int CALENDAR_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENT_ID = 4;

	private static final Pattern CONDITION =
			Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	/** One table: rows by _id, in insertion order. */
	private static class Table {
		final String[] columns;
		final LinkedHashMap<Long, ContentValues> rows = new LinkedHashMap<Long, ContentValues>();
		long nextId = 1;

		Table(String[] columns) {
			this.columns = columns;
		}
	}

	private final Table calendars = new Table(CALENDAR_COLUMNS);
	private final Table events = new Table(EVENT_COLUMNS);

	public CalendarProvider() {
		matcher.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		matcher.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
		matcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		matcher.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		Table table = tableFor(match);
		String[] cols = projection == null ? table.columns : projection;
		for (String col : cols)
			checkColumn(table, col);
		MatrixCursor cursor = new MatrixCursor(cols);
		for (Map.Entry<Long, ContentValues> row : selectRows(table, match, uri, selection,
				selectionArgs)) {
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				values[i] = row.getValue().get(cols[i]);
			cursor.addRow(values);
		}
		if (getContext() != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		if (match != CALENDARS && match != EVENTS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		Table table = tableFor(match);
		ContentValues row = new ContentValues();
		if (values != null) {
			for (String key : values.keySet()) {
				checkColumn(table, key);
				if (!ID.equals(key))
					putValue(row, key, values.get(key));
			}
		}
		long id = table.nextId++;
		row.put(ID, id);
		table.rows.put(id, row);
		Uri base = match == CALENDARS ? CalendarContract.Calendars.CONTENT_URI
				: CalendarContract.Events.CONTENT_URI;
		Uri newUri = ContentUris.withAppendedId(base, id);
		notifyChange(newUri);
		return newUri;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int match = match(uri);
		Table table = tableFor(match);
		if (values != null)
			for (String key : values.keySet()) {
				checkColumn(table, key);
				if (ID.equals(key))
					throw new IllegalArgumentException("Cannot change _id");
			}
		int count = 0;
		for (Map.Entry<Long, ContentValues> row : selectRows(table, match, uri, selection,
				selectionArgs)) {
			if (values != null)
				for (String key : values.keySet())
					putValue(row.getValue(), key, values.get(key));
			count++;
		}
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		Table table = tableFor(match);
		List<Map.Entry<Long, ContentValues>> doomed = selectRows(table, match, uri, selection,
				selectionArgs);
		for (Map.Entry<Long, ContentValues> row : doomed)
			table.rows.remove(row.getKey());
		if (!doomed.isEmpty())
			notifyChange(uri);
		return doomed.size();
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
		case CALENDARS:
			return "vnd.android.cursor.dir/calendars";
		case CALENDAR_ID:
			return "vnd.android.cursor.item/calendar";
		case EVENTS:
			return "vnd.android.cursor.dir/event";
		default:
			return "vnd.android.cursor.item/event";
		}
	}

	private int match(Uri uri) {
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	private Table tableFor(int match) {
		return match == CALENDARS || match == CALENDAR_ID ? calendars : events;
	}

	private static void checkColumn(Table table, String column) {
		if (!Arrays.asList(table.columns).contains(column))
			throw new IllegalArgumentException("No such column: " + column);
	}

	private static void putValue(ContentValues row, String key, Object value) {
		if (value == null)
			row.putNull(key);
		else if (value instanceof Long)
			row.put(key, (Long) value);
		else if (value instanceof Integer)
			row.put(key, ((Integer) value).longValue());
		else if (value instanceof Short)
			row.put(key, ((Short) value).longValue());
		else if (value instanceof Byte)
			row.put(key, ((Byte) value).longValue());
		else if (value instanceof Boolean)
			row.put(key, ((Boolean) value) ? 1L : 0L);
		else if (value instanceof Double)
			row.put(key, (Double) value);
		else if (value instanceof Float)
			row.put(key, ((Float) value).doubleValue());
		else if (value instanceof byte[])
			row.put(key, (byte[]) value);
		else
			row.put(key, value.toString());
	}

	/** The rows that the uri (a single row for .../#) and the selection both pick, by _id. */
	private static List<Map.Entry<Long, ContentValues>> selectRows(Table table, int match, Uri uri,
			String selection, String[] selectionArgs) {
		List<String> columns = new ArrayList<String>();
		if (selection != null && selection.trim().length() > 0) {
			for (String part : selection.split("(?i)\\s+AND\\s+")) {
				Matcher m = CONDITION.matcher(part);
				if (!m.matches())
					throw new IllegalArgumentException("Unsupported selection: " + selection);
				checkColumn(table, m.group(1));
				columns.add(m.group(1));
			}
		}
		int nargs = selectionArgs == null ? 0 : selectionArgs.length;
		if (nargs != columns.size())
			throw new IllegalArgumentException("Selection " + selection + " needs "
					+ columns.size() + " arguments, got " + nargs);
		Long onlyId = match == CALENDAR_ID || match == EVENT_ID ? ContentUris.parseId(uri) : null;

		List<Map.Entry<Long, ContentValues>> result =
				new ArrayList<Map.Entry<Long, ContentValues>>();
		Iterator<Map.Entry<Long, ContentValues>> it = table.rows.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, ContentValues> row = it.next();
			if (onlyId != null && !onlyId.equals(row.getKey()))
				continue;
			boolean ok = true;
			for (int i = 0; i < columns.size() && ok; i++) {
				Object value = row.getValue().get(columns.get(i));
				ok = value != null && value.toString().equals(selectionArgs[i]);
			}
			if (ok)
				result.add(row);
		}
		return result;
	}

	private void notifyChange(Uri uri) {
		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);
	}
}
