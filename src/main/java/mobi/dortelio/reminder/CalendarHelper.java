/*
 * Wraps the ContentResolver of the given Context and runs CalendarContract queries through it.
 * ListCalendars gives the id and display name of each calendar, ListAllCalendarEntries takes one
 * of those ids and reads that calendar's events, and DeleteCalendarEntry removes one event by its
 * _id. Each list method builds a fresh Vector and closes its cursor before returning. A null
 * cursor yields an empty Vector.
 */
package mobi.dortelio.reminder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Date;
import java.util.Vector;

/**
 * Reads the device's calendars and their events through the calendar provider, and deletes
 * events there. Without a calendar provider every list is empty and nothing is deleted.
 */
public class CalendarHelper {

	public static class CalendarInfo {
		public String name;
		public int cal_id;
	}

	/**
	 * text is the title, null when there is none; evLocation is "" when there is none.
	 */
	public static class CalendarEntryInfo {
		public int _id;
		public String text;
		public Date dtbegin;
		public String evLocation;
	}

	private ContentResolver resolver;

	public CalendarHelper(Context context) {
		resolver = context.getContentResolver();
	}

	public Vector<CalendarInfo> ListCalendars() {
		Vector<CalendarInfo> cals = new Vector<CalendarInfo>();
		Cursor c = resolver.query(Calendars.CONTENT_URI,
				new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME }, null, null, null);
		// Cursor columns follow the projection order: 0 is _ID and 1 is the display name.
		while (c != null && c.moveToNext()) {
			CalendarInfo ci = new CalendarInfo();
			ci.cal_id = c.getInt(0);
			ci.name = c.isNull(1) ? "" : c.getString(1);
			cals.add(ci);
		}
		if (c != null)
			c.close();
		return cals;
	}

	public Vector<CalendarEntryInfo> ListAllCalendarEntries(int cal_id) {
		Vector<CalendarEntryInfo> entries = new Vector<CalendarEntryInfo>();
		// The calendar id is passed as a selection argument rather than pasted into the clause; ""
		// + cal_id turns 7 into "7".
		Cursor c = resolver.query(Events.CONTENT_URI,
				new String[] { Events._ID, Events.TITLE, Events.DTSTART, Events.EVENT_LOCATION },
				Events.CALENDAR_ID + " = ?", new String[] { "" + cal_id }, null);
		while (c != null && c.moveToNext()) {
			CalendarEntryInfo e = new CalendarEntryInfo();
			e._id = c.getInt(0);
			e.text = c.getString(1);
			// DTSTART holds epoch milliseconds, which the Date constructor takes directly.
			e.dtbegin = new Date(c.getLong(2));
			e.evLocation = c.isNull(3) ? "" : c.getString(3);
			entries.add(e);
		}
		if (c != null)
			c.close();
		return entries;
	}

	/**
	 * Returns the number of events deleted: 0 when there is no such event or no calendar provider.
	 */
	public int DeleteCalendarEntry(int id) {
		try {
			// The event URI ends in the id, so no selection is needed and at most that one row can
			// match.
			return resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
