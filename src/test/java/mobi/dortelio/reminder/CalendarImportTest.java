/*
 * Seeds two calendars and their events through the content resolver, then starts MainActivity with
 * show_gc, sync_pomelo and sync_all on. It checks which events became tasks of the "home" context,
 * that a task's date is one day before its event, and that a second import adds no duplicates. It
 * also checks that deleting the task deletes its event, and that turning show_gc off leaves the
 * context empty.
 */
package mobi.dortelio.reminder;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.ListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** Google Calendar import: tagged future events become tasks of their context. */
public class CalendarImportTest extends ReminderTestBase {

	/**
	 * 24 * 3600 is computed as the int 86400; multiplying by the long 1000L gives 86400000 as a
	 * long.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	long calendar(String name) {
		ContentValues v = new ContentValues();
		v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, v));
	}

	long event(long calendar, String title, String location, long start) {
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, calendar);
		v.put(Events.TITLE, title);
		v.put(Events.EVENT_LOCATION, location);
		v.put(Events.DTSTART, start);
		return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, v));
	}

	/** Names of the tasks of a context, in list order. */
	String tasks(long context) {
		Cursor c = db().getTasksByContextIdOrderedByPriority(context);
		StringBuilder s = new StringBuilder();
		// DBAdapter._KEY_TASK_NAME is a column index; names are joined with "|", with no separator
		// before the first.
		while (c.moveToNext())
			s.append(s.length() == 0 ? "" : "|").append(c.getString(DBAdapter._KEY_TASK_NAME));
		c.close();
		return s.toString();
	}

	@Test
	public void importsTaggedFutureEventsAndDeletesTheirEvents() {
		answeredMode(true);
		prefs("show_gc", true);
		prefs("sync_pomelo", true);
		prefs("sync_all", true);
		long home = db().insertContext("home");
		long start = System.currentTimeMillis() + 3 * DAY;
		long pomelo = calendar("pomelo");
		long milk = event(pomelo, "Buy milk @home", null, start);
		event(pomelo, "Walk the dog", null, start + DAY); // no tag, after a tagged one
		event(pomelo, "Old @home", null, start - 10 * DAY); // past
		long work = calendar("work");
		event(work, "Meeting", "home@pomelo", start + 2 * DAY);
		event(work, "Lunch", "office", start);

		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class)).get();
		// Only the tagged future event in "pomelo" and the "work" event located at home@pomelo
		// arrive. The untagged, past and plain-location events do not, and the task name keeps the
		// space that stood before the removed tag.
		assertEquals("Buy milk |Meeting", tasks(home));
		Cursor c = db().getTask(db().getTaskIdByGCId(milk));
		c.moveToFirst();
		// Example: an event three days ahead gives a task dated two days ahead (start - DAY),
		// stored as dd.MM.yyyy HH:mm:ss text.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(start - DAY)),
				c.getString(DBAdapter._KEY_TASK_DATE));
		c.close();

		clickMenu(main, R.id.update_gcalendar);
		main = start(MainActivity.class, nextStarted(main)).get();
		// The same two names after update_gcalendar: events already imported are not added again.
		assertEquals("Buy milk |Meeting", tasks(home));

		// The "All tasks" tab (after Contexts); its first row is "Buy milk ".
		ListView list = page(main, 1).getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		choose(1); // delete
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Meeting", tasks(home));
		c = app.getContentResolver().query(
				ContentUris.withAppendedId(Events.CONTENT_URI, milk), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		prefs("show_gc", false);
		start(MainActivity.class, new Intent(app, MainActivity.class));
		assertEquals("", tasks(home));
	}
}
