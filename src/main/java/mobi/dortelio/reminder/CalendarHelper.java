package mobi.dortelio.reminder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Date;
import java.util.Vector;

/**
 * Reads calendars and their events from the device's calendar provider (CalendarContract) and
 * deletes events there. Without a calendar provider every list is empty and nothing is deleted.
 */
public class CalendarHelper {

	/** A calendar: its display name and its id in the calendar provider. */
	public static class CalendarInfo {
		public String name;
		public int cal_id;
	}

	/**
	 * An event of a calendar. text is the title and may be null. dtbegin is the start, the epoch
	 * when the event has none. evLocation is never null: "" when the event has no location.
	 */
	public static class CalendarEntryInfo {
		public int _id;
		public String text;
		public Date dtbegin;
		public String evLocation;
	}

	private static final String[] CALENDAR_PROJECTION = new String[] {
		CalendarContract.Calendars._ID,
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
	};

	private static final String[] EVENT_PROJECTION = new String[] {
		CalendarContract.Events._ID,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.EVENT_LOCATION
	};

	private ContentResolver resolver;

	public CalendarHelper(Context context) {
		this.resolver = context.getContentResolver();
	}

	/** All calendars of the device, in the provider's order. A calendar without a name gets "". */
	public Vector<CalendarInfo> ListCalendars() {
		Vector<CalendarInfo> cals = new Vector<CalendarInfo>();
		Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
				null, null, null);
		if (c == null)
			return cals;
		try {
			int idCol = c.getColumnIndex(CalendarContract.Calendars._ID);
			int nameCol = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
			while (c.moveToNext()) {
				CalendarInfo ci = new CalendarInfo();
				ci.cal_id = c.getInt(idCol);
				String name = nameCol < 0 || c.isNull(nameCol) ? null : c.getString(nameCol);
				ci.name = name == null ? "" : name;
				cals.add(ci);
			}
		} finally {
			c.close();
		}
		return cals;
	}

	/** All events of the calendar cal_id, past ones included, in the provider's order. */
	public Vector<CalendarEntryInfo> ListAllCalendarEntries(int cal_id) {
		Vector<CalendarEntryInfo> entries = new Vector<CalendarEntryInfo>();
		Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
				CalendarContract.Events.CALENDAR_ID + " = ?",
				new String[] { String.valueOf(cal_id) }, null);
		if (c == null)
			return entries;
		try {
			int idCol = c.getColumnIndex(CalendarContract.Events._ID);
			int titleCol = c.getColumnIndex(CalendarContract.Events.TITLE);
			int startCol = c.getColumnIndex(CalendarContract.Events.DTSTART);
			int locCol = c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
			while (c.moveToNext()) {
				CalendarEntryInfo e = new CalendarEntryInfo();
				e._id = c.getInt(idCol);
				e.text = titleCol < 0 || c.isNull(titleCol) ? null : c.getString(titleCol);
				long start = startCol < 0 || c.isNull(startCol) ? 0L : c.getLong(startCol);
				e.dtbegin = new Date(start);
				String loc = locCol < 0 || c.isNull(locCol) ? null : c.getString(locCol);
				e.evLocation = loc == null ? "" : loc;
				entries.add(e);
			}
		} finally {
			c.close();
		}
		return entries;
	}

	/**
	 * Deletes the event with this id. Returns the number of rows deleted: 0 when there is no such
	 * event or no calendar provider.
	 */
	public int DeleteCalendarEntry(int id) {
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
		try {
			return resolver.delete(uri, null, null);
		} catch (IllegalArgumentException e) {
			// Thrown when no provider has the calendar authority.
			return 0;
		}
	}
}
