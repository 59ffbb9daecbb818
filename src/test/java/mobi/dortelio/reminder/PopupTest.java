/*
 * Checks PopupActivity, the list of due tasks with a postpone spinner, and SnoozeActivity, which
 * snoozes tasks straight from a notification. Tasks get fixed dates so calendar shifts can be
 * compared as exact strings. The notified column is read back as the state each action leaves.
 * handleFirst unchecks every row but the first before pressing OK, so each step acts on one task,
 * and that row then drops out of the list.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The popup of due tasks and snooze from the notification. */
public class PopupTest extends ReminderTestBase {

	/** A notified task due 10.01.2020 10:00, active from 09:00. */
	long task(String name) {
		long id = db().insertTask(name, "", "10.01.2020 10:00:00");
		// Activation one hour before due shows whether a postpone moves both dates by the same
		// amount.
		db().setTaskActivationDate(id, "10.01.2020 09:00:00");
		db().setTaskNotified(id, 1);
		return id;
	}

	String column(long task, int column) {
		Cursor c = db().getTask(task);
		// Returns null once the task row is gone.
		String s = c.moveToFirst() ? c.getString(column) : null;
		c.close();
		return s;
	}

	int notified(long task) {
		// column gives null for a deleted task, and parseInt then throws NumberFormatException.
		return Integer.parseInt(column(task, DBAdapter._KEY_TASK_NOTIFIED));
	}

	static List<String> shown(PopupActivity popup) {
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++)
			s.add((String) popup.getListView().getAdapter().getItem(i));
		return s;
	}

	/** Leaves only the first row checked, picks the spinner entry and clicks OK. */
	static void handleFirst(PopupActivity popup, int entry) {
		ListView list = popup.getListView();
		// Starts at 1 so row 0 stays checked. Rows open checked, as the untouched Snooze task
		// shows, so each click unchecks one.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			list.getAdapter().getView(i, null, list).findViewById(R.id.selected).performClick();
		((Spinner) popup.findViewById(R.id.postpone)).setSelection(entry);
		popup.findViewById(R.id.ok).performClick();
		idle();
	}

	@Test
	public void eachChoiceChangesTheCheckedTaskAndTheUncheckedStay() {
		long done = task("Done"), five = task("Five"), never = task("Never"), delete = task("Delete"),
				month = task("Month"), year = task("Year"), day = task("Day"), snooze = task("Snooze");
		PopupActivity popup = start(PopupActivity.class, new Intent(app, PopupActivity.class)
				.putExtra("_ids_rules", new long[] { done, five, never, delete, month, year, day, snooze })
				.putExtra("postpone", 0)).get();

		// Entry 0 marks the task done: notified drops to 0 and its row leaves the list, so Five
		// comes first of seven.
		handleFirst(popup, 0); // Done
		assertEquals(0, notified(done));
		assertEquals(7, shown(popup).size());
		assertEquals("Five", shown(popup).get(0));

		handleFirst(popup, 1); // 5 minutes
		String date = column(five, DBAdapter._KEY_TASK_DATE);
		// Entry 1 postpones five minutes from now. The due date is ahead but less than six minutes
		// away, and activation equals it.
		assertTrue(TimeManager.isFuture(date) && TimeManager.isPast(TimeManager.addMinutes(date, -6)));
		assertEquals(date, column(five, DBAdapter._KEY_TASK_ACTIVE_FROM));
		assertEquals(0, notified(five));

		handleFirst(popup, 14); // Never
		assertEquals(1, notified(never));
		handleFirst(popup, 15); // Delete
		assertFalse(db().getTaskExists(delete));

		handleFirst(popup, 12); // 1 month
		// Calendar postpones keep the time of day and shift both dates: 10.01.2020 becomes
		// 10.02.2020 for one month and 10.01.2021 for twelve.
		assertEquals("10.02.2020 10:00:00", column(month, DBAdapter._KEY_TASK_DATE));
		assertEquals("10.02.2020 09:00:00", column(month, DBAdapter._KEY_TASK_ACTIVE_FROM));
		assertEquals(0, notified(month));
		handleFirst(popup, 13); // 12 months
		assertEquals("10.01.2021 10:00:00", column(year, DBAdapter._KEY_TASK_DATE));
		assertEquals("10.01.2021 09:00:00", column(year, DBAdapter._KEY_TASK_ACTIVE_FROM));

		handleFirst(popup, 11); // Next day
		date = column(day, DBAdapter._KEY_TASK_ACTIVE_FROM);
		// Next day sets activation and due to the same moment within the coming 24 hours.
		assertTrue(TimeManager.isFuture(date) && TimeManager.isPast(TimeManager.addHours(date, -24)));
		assertEquals(date, column(day, DBAdapter._KEY_TASK_DATE));
		assertEquals(0, notified(day));
		assertEquals("Snooze", shown(popup).get(0));
		assertEquals(1, notified(snooze)); // the unchecked one was left alone throughout

		popup.findViewById(R.id.snooze).performClick();
		// Snooze sets notified to 5 on the remaining task, shows a 5-minute toast and closes the
		// popup.
		assertEquals(5, notified(snooze));
		assertEquals("Snoozed 5 m", ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void snoozeFromTheNotificationMarksItsTasksAndCloses() {
		long a = task("A"), b = task("B");
		SnoozeActivity snooze = start(SnoozeActivity.class, new Intent(app, SnoozeActivity.class)
				.putExtra("_ids_rules", new long[] { a, b })).get();
		// SnoozeActivity acts as soon as it is created: every listed task gets notified 4 and the
		// activity finishes.
		assertEquals(4, notified(a));
		assertEquals(4, notified(b));
		assertTrue(snooze.isFinishing());
	}
}
